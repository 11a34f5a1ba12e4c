/*
 * Persists named string settings through Hibernate and looks them up either one by name or all at
 * once. Each lookup runs inside a transaction on the shared FHibernateUtil instance, which is
 * committed before the result is returned.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class FGeneralSetting extends FDBObject
{

	private int mId;
	private String mName;
	private String mValue;

	public static FGeneralSetting getSetting(String key)
	{
		if (key == null)
		{
			FLogger.warn("Trying to get setting with null passed as name", FGeneralSetting.class);
			return null;
		}

		// The key is lowercased and then matched exactly against the stored name, so a lookup
		// finds only settings whose stored name is in lowercase.
		key = key.toLowerCase();

		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FGeneralSetting.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FGeneralSetting.class);
			// Rolls back the transaction just started so none is left open on this error path.
			FHibernateUtil.instance().rollBack();
			return null;
		}

		FGeneralSetting cc = (FGeneralSetting) session
				.createQuery("from FGeneralSetting where name=?")
				.setString(0, key)
				.uniqueResult();

		// A failed commit is only logged; the fetched setting, or null when none matched, is still
		// returned.
		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FGeneralSetting.class);
		}

		return cc;
	}

	public static List<FGeneralSetting> getSettings()
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FGeneralSetting.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FGeneralSetting.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		List<FGeneralSetting> list = session.createQuery("from FGeneralSetting").list();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FGeneralSetting.class);
		}

		return list;
	}

	/**
	 * Empty strings rather than null, so the getters and toMap yield non-null values for a fresh
	 * object.
	 */
	public FGeneralSetting()
	{
		this.mName = "";
		this.mValue = "";
	}

	public FGeneralSetting(String key, String value)
	{
		this.mName = key;
		this.mValue = value;
	}

	@Override
	public Map<String, Object> toMap()
	{
		// The map holds a single entry keyed by the setting's own name rather than by fixed keys,
		// so a null name gives a null key.
		Map<String, Object> map = new HashMap<>();
		map.put(this.mName, this.mValue);
		return map;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String key)
	{
		this.mName = key;
	}

	public String getValue()
	{
		return mValue;
	}

	public void setValue(String value)
	{
		this.mValue = value;
	}

	private void setId(int id)
	{
		this.mId = id;
	}

	private int getId()
	{
		return this.mId;
	}
}
