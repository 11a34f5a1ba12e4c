/*
 * Models a named pool of floating licenses with a total count and a count in use, persisted
 * through Hibernate. Static finders read either all pools sorted by name or one pool by id, inside
 * a transaction on the shared FHibernateUtil instance. Callers take and return licenses through
 * useLics and freeLics. Both route through setUsedLicsWithCheck, which keeps the used count
 * between 0 and the total.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class FFloatingLicense extends FDBObject
{

	private int mId;

	private String mName;

	private int mNumber;

	/**
	 * Licenses currently taken from the pool; the checked setter keeps it within 0..mNumber.
	 */
	private int mUsedLics;

	public static List<FFloatingLicense> getFloatingLicenses()
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FFloatingLicense.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FFloatingLicense.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}

		List<FFloatingLicense> list = session.createQuery("from FFloatingLicense order by name asc").list();

		// A failed commit is only logged; the list already read is still returned.
		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FFloatingLicense.class);
		}

		return list;
	}

	public static FFloatingLicense getFloatingLicense(int id)
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FFloatingLicense.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FFloatingLicense.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		// session.get returns null when no row has this id.
		FFloatingLicense fLic = (FFloatingLicense) session.get(FFloatingLicense.class, id);

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FFloatingLicense.class);
		}

		return fLic;
	}

	public FFloatingLicense()
	{
		this.mName = "";
		this.mNumber = 0;
		this.mUsedLics = 0;
	}

	public FFloatingLicense(String name, int number)
	{
		this.mName = name;
		this.mNumber = number;
		this.mUsedLics = 0;
	}

	@Override
	public Map<String, Object> toMap()
	{
		HashMap<String, Object> map = new HashMap<>();
		map.put("floatId", this.mId);
		map.put("number", Integer.valueOf(this.mNumber));
		map.put("name", this.mName);
		map.put("usedLics", Integer.valueOf(this.mUsedLics));
		return map;
	}

	public void setId(int id)
	{
		this.mId = id;
	}

	public int getId()
	{
		return this.mId;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public String getName()
	{
		return this.mName;
	}

	public void setNumber(int number)
	{
		this.mNumber = number;
	}

	public int getNumber()
	{
		return this.mNumber;
	}

	/**
	 * Example: a pool of 10 with 7 used reports 3 free.
	 */
	public int getFreeLics()
	{
		return this.mNumber - this.mUsedLics;
	}

	public Integer getUsedLics()
	{
		return Integer.valueOf(this.mUsedLics);
	}

	/**
	 * Writes the count without the range checks that setUsedLicsWithCheck applies.
	 */
	private void setUsedLics(Integer lics)
	{
		this.mUsedLics = lics.intValue();
	}

	/**
	 * Negative values are ignored and leave the count unchanged, and values above the total are
	 * clamped to it. Example with a total of 5: passing 7 stores 5, while passing -1 keeps the old
	 * count.
	 */
	public void setUsedLicsWithCheck(Integer lics)
	{
		if (lics.intValue() < 0)
		{
			FLogger.debug("Trying to set used floating lics to a value smaller than 0", getClass());
			return;
		}
		if (lics.intValue() > this.mNumber)
		{
			FLogger.debug("Trying to use more floating lics than there are available", getClass());
			this.mUsedLics = this.mNumber;
			return;
		}
		this.mUsedLics = lics.intValue();
	}

	public void useLic()
	{
		useLics(1);
	}

	public void useLics(int amount)
	{
		// A request that would exceed the total is refused whole, not partly granted. Example:
		// with 5 total and 4 used, useLics(2) changes nothing and logs an error.
		if (this.mUsedLics + amount > this.mNumber)
		{
			FLogger.error("Trying to use more Lics in a floating license than there are available!", getClass());
			return;
		}

		setUsedLicsWithCheck(Integer.valueOf(getUsedLics().intValue() + amount));
	}

	public void freeLic()
	{
		freeLics(1);
	}

	public void freeLics(int amount)
	{
		// When more are freed than are in use, the count is first set to 0. The next call then
		// passes a negative value, which the checked setter ignores, so the count ends at 0.
		// Example: with 2 used, freeLics(3) leaves 0.
		if (amount > this.mUsedLics)
		{
			FLogger.warn("Trying to free more Lics in a floating lics than there are used ones!", getClass());
			setUsedLicsWithCheck(Integer.valueOf(0));
		}
		setUsedLicsWithCheck(Integer.valueOf(getUsedLics().intValue() - amount));
	}
}
