/*
 * Stores an operating system record for execution hosts: a name, a parent id, the command that
 * changes directory, the path delimiter and the class name of the job canceler. The static methods
 * each read the records in their own FHibernateUtil transaction, and createDefaultOperatingSystems
 * uses them to seed Windows and Linux. FSshThreadJSch builds its remote command line from the
 * chdir command and the delimiter. The getters turn null strings into "", so callers test for
 * emptiness rather than null.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FJobCancelerLinux;
import com.jalterix.fsshresourcemanager.FJobCancelerWin;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.FSshResourceManagerState;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class FOperatingSystem extends FDBObject
{

	private int mId;

	private String mName = "";

	/**
	 * 0 is the default and the value both seeded systems use.
	 */
	private int mParentId = 0;

	private String mChdirCommand = "";

	private String mPathDelimiter = "";

	private String mCancelerClassName = "";


	public static List<FOperatingSystem> getOperatingSystems()
	{
		// Returns null when no transaction or session can be had, but still returns the list,
		// ordered by id, when only the commit fails, which is just logged.
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FOperatingSystem.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FOperatingSystem.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		List<FOperatingSystem> list = session.createQuery("from FOperatingSystem order by id asc").list();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FOperatingSystem.class);
		}

		return list;
	}

	public static FOperatingSystem getOperatingSystem(int id)
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FOperatingSystem.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FOperatingSystem.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		// Hibernate's get yields null when no record has this id, so a null result means either a
		// missing record or a database failure.
		FOperatingSystem os = (FOperatingSystem) session.get(FOperatingSystem.class, id);

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FOperatingSystem.class);
		}

		return os;
	}

	/**
	 * Creates the default operating systems Windows and Linux, unless an
	 * operating system of that name is already stored.
	 */
	public static void createDefaultOperatingSystems()
	{
		// A null list means the database could not be read, and then nothing is created rather
		// than risking duplicates.
		List<FOperatingSystem> list = getOperatingSystems();
		if (list == null)
		{
			return;
		}
		boolean hasWindows = false;
		boolean hasLinux = false;
		for (FOperatingSystem os : list)
		{
			// Names are compared exactly and case-sensitively, so a stored "linux" does not stop a
			// new "Linux" from being created.
			hasWindows |= "Windows".equals(os.getName());
			hasLinux |= "Linux".equals(os.getName());
		}
		if (!hasWindows)
		{
			FLogger.info("Creating default operating system Windows", FOperatingSystem.class);
			// Windows changes directory through cmd.exe and uses a single backslash as delimiter.
			new FOperatingSystem("Windows", 0, "cmd.exe /c cd", "\\", FJobCancelerWin.class.getName()).save();
		}
		if (!hasLinux)
		{
			FLogger.info("Creating default operating system Linux", FOperatingSystem.class);
			new FOperatingSystem("Linux", 0, "cd", "/", FJobCancelerLinux.class.getName()).save();
		}
	}


	public FOperatingSystem()
	{
	}

	public FOperatingSystem(String name, int parentId, String chdirCommand, String pathDelimiter, String cancelerClassName)
	{
		this.mName = name;
		this.mParentId = parentId;
		this.mChdirCommand = chdirCommand;
		this.mPathDelimiter = pathDelimiter;
		this.mCancelerClassName = cancelerClassName;
	}

	/**
	 * @return the canceler class registered under this system's canceler class name, or null
	 */
	public Class<?> getCancelerClass()
	{
		if (this.mCancelerClassName == null)
		{
			return null;
		}
		// Only a null name returns null here; an empty name is still passed to the lookup.
		return FSshResourceManagerState.getCanceler(this.mCancelerClassName);
	}

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> map = new HashMap<>();

		map.put("osId", this.mId);
		map.put("name", this.mName);
		map.put("parentId", this.mParentId);
		// Null strings go out as "", while the name goes out as stored.
		map.put("chdirCommand", this.mChdirCommand == null ? "" : this.mChdirCommand);
		map.put("pathDelimiter", this.mPathDelimiter == null ? "" : this.mPathDelimiter);
		map.put("cancelerClass", this.mCancelerClassName == null ? "" : this.mCancelerClassName);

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

	public void setParentId(int parentId)
	{
		this.mParentId = parentId;
	}

	public int getParentId()
	{
		return this.mParentId;
	}

	public void setChdirCommand(String chdirCommand)
	{
		this.mChdirCommand = chdirCommand;
	}

	public String getChdirCommand()
	{
		return this.mChdirCommand == null ? "" : this.mChdirCommand;
	}

	public void setPathDelimiter(String pathDelimiter)
	{
		this.mPathDelimiter = pathDelimiter;
	}

	public String getPathDelimiter()
	{
		return this.mPathDelimiter == null ? "" : this.mPathDelimiter;
	}

	public void setCancelerClassName(String cancelerClassName)
	{
		this.mCancelerClassName = cancelerClassName;
	}

	public String getCancelerClassName()
	{
		return this.mCancelerClassName == null ? "" : this.mCancelerClassName;
	}
}
