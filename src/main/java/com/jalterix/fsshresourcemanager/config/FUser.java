/*
 * Maps a user row through Hibernate and looks users up with HQL. Each static finder hands its
 * query and at most one positional value to query, which opens a transaction, runs the query on
 * the session of FHibernateUtil and commits, or logs, rolls back and returns null on failure. The
 * instance side holds the row's fields and turns them into a map with toMap.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class FUser extends FDBObject
{

	private int mId;

	private String mName = "";

	private String mPassword = "";

	/**
	 * A user made with the no-argument constructor keeps the integer of FUserRole.LockedUser until
	 * setRole or the five-argument constructor sets another.
	 */
	private int mRole = FUserRole.LockedUser.toInt();

	private String mEmail = "";

	private Boolean mRequireLdapAuth = false;


	public static List<FUser> getUsers()
	{
		return query("from FUser order by name asc", null);
	}

	public static List<FUser> getUsersByRole(int role)
	{
		return query("from FUser where role=? order by name asc", role);
	}

	/**
	 * Null is refused before querying, because query takes a null value to mean that no parameter
	 * is bound.
	 */
	public static FUser getUserByName(String name)
	{
		if (name == null)
		{
			FLogger.warn("Trying to get user by name with null passed as name", FUser.class);
			return null;
		}

		List<FUser> list = query("from FUser where name=?", name);
		if (list == null || list.isEmpty())
		{
			return null;
		}
		// Returns the first of the rows found; null when there is none or when query failed.
		return list.get(0);
	}

	public static FUser getUserById(int id)
	{
		List<FUser> list = query("from FUser where id=?", id);
		if (list == null || list.isEmpty())
		{
			return null;
		}
		return list.get(0);
	}

	/**
	 * A transaction is started before the session is fetched, and each failure before the commit
	 * rolls it back so no transaction is left open.
	 */
	private static List<FUser> query(String hql, Object parameter)
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FUser.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FUser.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		List<FUser> list;
		try
		{
			org.hibernate.Query query = session.createQuery(hql);
			if (parameter != null)
			{
				query.setParameter(0, parameter);
			}
			list = query.list();
		}
		catch (org.hibernate.HibernateException e)
		{
			FLogger.error("A database error occured: " + e.getMessage(), FUser.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}

		// A failed commit is only logged; the rows already read are still returned.
		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FUser.class);
		}

		return list;
	}


	public FUser()
	{
	}

	public FUser(String name, String password, int roleId, String mail, Boolean ldapAuth)
	{
		this.mName = name;
		this.mPassword = password;
		this.mRole = roleId;
		this.mEmail = mail;
		this.mRequireLdapAuth = ldapAuth;
	}

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> map = new HashMap<>();

		// The password is left out of the map, and a null email becomes an empty string.
		map.put("userId", this.mId);
		map.put("userName", this.mName);
		map.put("role", this.mRole);
		map.put("email", this.mEmail == null ? "" : this.mEmail);
		map.put("requireLdapAuth", getRequireLdapAuth());

		return map;
	}

	public FUserRole role()
	{
		return FUserRole.fromInt(this.mRole);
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

	public void setPassword(String password)
	{
		this.mPassword = password;
	}

	public String getPassword()
	{
		return this.mPassword;
	}

	public void setRole(int role)
	{
		this.mRole = role;
	}

	public int getRole()
	{
		return this.mRole;
	}

	public void setEmail(String email)
	{
		this.mEmail = email;
	}

	public String getEmail()
	{
		return this.mEmail;
	}

	public void setRequireLdapAuth(Boolean requireLdapAuth)
	{
		this.mRequireLdapAuth = requireLdapAuth;
	}

	public Boolean getRequireLdapAuth()
	{
		// A null flag reads as false.
		return this.mRequireLdapAuth != null && this.mRequireLdapAuth;
	}
}
