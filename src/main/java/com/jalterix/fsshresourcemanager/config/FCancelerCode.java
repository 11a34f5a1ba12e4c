/*
 * Stores the source code and class name of a job canceler, loads such records from the database
 * through Hibernate, and compiles them at runtime into a class. Lookups open a transaction on the
 * shared FHibernateUtil instance, run the query, and commit. getCancelerClass compiles the stored
 * code, then creates an instance to confirm it is an FIJobCanceler. It records any failure text
 * for getLastError to report.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FIJobCanceler;
import com.jalterix.fsshresourcemanager.FInitalizeException;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.reflection.FClassLoader;
import com.jalterix.fsshresourcemanager.reflection.FCompiler;
import com.jalterix.fsshresourcemanager.reflection.FReflectionException;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class FCancelerCode extends FDBObject
{

	private int mId;
	private String mCode;
	private String mClassName;

	// Last compile error
	private String mLastError;
	

	public static FCancelerCode getCanceler(String name)
	{

		if (name == null)
		{
			FLogger.warn("Trying to get host by name with null passed as name", FCancelerCode.class);
			return null;
		}

		// Lowercasing the name and comparing it with lower(className) makes the lookup
		// case-insensitive; uniqueResult yields null when no row matches.
		name = name.toLowerCase();

		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FCancelerCode.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FCancelerCode.class);
			// The transaction was already started, so it is rolled back before returning to leave
			// none open on this error path.
			FHibernateUtil.instance().rollBack();
			return null;
		}

		FCancelerCode cc = (FCancelerCode) session
				.createQuery("from FCancelerCode where lower(className)=?")
				.setString(0, name)
				.uniqueResult();

		// A failed commit is only logged; the object read before it is still returned to the
		// caller.
		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FCancelerCode.class);
		}

		return cc;
	}

	public static List<FCancelerCode> getCancelers()
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FCancelerCode.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FCancelerCode.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		List<FCancelerCode> list = session.createQuery("from FCancelerCode").list();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FCancelerCode.class);
		}
		
		return list;
	}

	public FCancelerCode()
	{
	}

	public FCancelerCode(String code, String className)
	{
		this.mCode = code;
		this.mClassName = className;
	}

	/**
	 * Returns the compiled class only when code and class name are both set, compilation succeeds
	 * and an instance of it is an FIJobCanceler; every other path returns null and leaves a
	 * message in mLastError.
	 */
	public Class<?> getCancelerClass()
	{

		if ((this.mCode == null) || (this.mClassName == null))
		{
			return null;
		}

		FCompiler compiler = null;
		try
		{
			compiler = new FCompiler();
			Class<?> c = compiler.compileDirectly(this.mCode, this.mClassName);
			// Copied right after compiling so getLastError reflects this attempt; the failure
			// paths below overwrite it.
			this.mLastError = compiler.getLastError();

			Object o = null;
			try
			{
				// The interface check below works on an instance, so the compiled class's
				// constructor is run here.
				o = FClassLoader.getInstanceOf(c);
			}
			catch (FReflectionException e)
			{
				this.mLastError = "failed: " + e.getMessage(); 
			}

			// instanceof is false for null, so a failed instantiation also falls through to the
			// message below.
			if ((o != null) && (o instanceof FIJobCanceler))
			{
				return c;
			}
			this.mLastError = "failed: Compilation was succesful, but the class does not implement the com.jalterix.fsshresourcemanager.FIJobCanceler interface";

		}
		catch (FInitalizeException e)
		{
			this.mLastError = e.getMessage();
		}
		catch (FReflectionException e)
		{
			this.mLastError = compiler.getLastError();
		}

		return null;
	}

	/**
	 * Never returns null: a missing error is reported as the empty string.
	 */
	public String getLastError()
	{
		if (this.mLastError == null)
		{
			return "";
		}
		return this.mLastError;
	}

	private void setId(int id)
	{
		this.mId = id;
	}

	private int getId()
	{
		return this.mId;
	}

	public String getCode()
	{
		return this.mCode;
	}

	public void setCode(String code)
	{
		this.mCode = code;
	}

	public String getClassName()
	{
		return this.mClassName;
	}

	public void setClassName(String cName)
	{
		this.mClassName = cName;
	}

	@Override
	public Map<String, Object> toMap()
	{
		// A null code or class name is written as an empty string, so both keys are always present
		// in the map.
		HashMap<String, Object> map = new HashMap<>();

		if (this.mCode != null)
		{
			map.put("code", this.mCode);
		}
		else
		{
			map.put("code", "");
		}

		if (this.mClassName != null)
		{
			map.put("className", this.mClassName);
		}
		else
		{
			map.put("className", "");
		}
		return map;
	}
}
