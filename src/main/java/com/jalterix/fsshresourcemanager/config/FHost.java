/*
 * Describes a host that jobs can run on, persisted through Hibernate. It holds the host's address
 * and SSH port, processor and memory capacity, operating system, directories, X ports, credentials
 * and installed applications. Static finders read hosts inside a transaction on the shared
 * FHibernateUtil instance. At run time, useProcessors grants cores only while used plus locked
 * stays within the total, and freeProcessors returns them. cloneAppsFrom copies another host's
 * application mappings: it links each app on both sides, saves, then copies the per-host details.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class FHost extends FDBObject
{

	private int mId;

	/**
	 * Stored lowercase by the constructor and by setHostName, which lets getHost(String) match
	 * exactly after lowercasing its argument.
	 */
	private String mHostName = "";

	private int mNumberOfProcessors = 1;

	private int mNumberOfUsedProcessors = 0;

	/**
	 * Cores held back from use; useProcessors and getNumberOfFreeProcessors count them against
	 * capacity.
	 */
	private int mNumberOfLockedProcessors = 0;

	private int mMbMemory = 0;

	private int mPort = 22;

	private FOperatingSystem mOs = null;

	private Boolean mIsActive = true;

	private Boolean mSupportsX = false;

	/**
	 * Comma-separated list of X ports, read one index at a time by getXPort.
	 */
	private String mXPort = null;

	private String mTempDir = null;

	private String mSftpRoot = null;
	
	private Boolean mKnownHost = false;
	
	/**
	 * Link to FApplication; addApplication and removeApplication change both this set and the
	 * application's set of hosts.
	 */
	private Set<FApplication> mApplications = new HashSet<FApplication>();
	
	private String mUserName = null;
	
	private String mPassword = null;


	public static List<FHost> getHosts()
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FHost.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FHost.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		// Sorted by host name; on a failed commit the list is still returned after logging.
		List<FHost> list = session.createQuery("from FHost order by hostName asc").list();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FHost.class);
		}

		return list;
	}

	public static FHost getHost(String name)
	{
		if (name == null)
		{
			FLogger.warn("Trying to get host by name with null passed as name", FHost.class);
			return null;
		}

		// Names are stored lowercase, so lowercasing here makes the lookup case-insensitive.
		name = name.toLowerCase();

		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FHost.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FHost.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		FHost host = (FHost) session
				.createQuery("from FHost where hostName=?")
				.setString(0, name)
				.uniqueResult();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FHost.class);
		}

		return host;
	}

	public static FHost getHost(int id)
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FHost.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FHost.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		FHost host = (FHost) session.get(FHost.class, id);

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FHost.class);
		}

		return host;
	}

	public static List<FHost> getHostsByOs(FOperatingSystem os)
	{
		if (os == null)
		{
			FLogger.warn("Trying to get host by os with null passed as OS", FHost.class);
			// A null OS yields an empty list, while the database errors below yield null, so
			// callers can tell the two cases apart.
			return new ArrayList<FHost>();
		}

		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FHost.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FHost.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		List<FHost> list = session
				.createQuery("from FHost where os=? order by hostName asc")
				.setEntity(0, os)
				.list();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FHost.class);
		}

		return list;
	}

	public static List<FHost> getPotentialHosts()
	{
		if (FHibernateUtil.instance().startTransaction() == false)
		{
			FLogger.error("A database error occured", FHost.class);
			return null;
		}

		Session session = FHibernateUtil.instance().getSession();
		if (session == null)
		{
			FLogger.error("A database error occured could not create session", FHost.class);
			FHibernateUtil.instance().rollBack();
			return null;
		}
		// Only hosts whose stored flags mark them as both active and known are returned as
		// candidates.
		List<FHost> list = session.createQuery("from FHost where isActive=true and knownHost=true order by hostName asc").list();

		if (FHibernateUtil.instance().commit() == false)
		{
			FLogger.error("A database error occured", FHost.class);
		}

		return list;
	}


	
	public FHost()
	{
	}

	/**
	 * name must not be null because it is lowercased here; used and locked processors start at 0
	 * and the known-host flag at false.
	 */
	public FHost(String name, int port, int numberOfCPUs, int mbMemory, FOperatingSystem os, String tempDir, String sftpRoot, Boolean isActive, Boolean supportsX)
	{
		this.mPort = port;
		this.mHostName = name.toLowerCase();
		this.mNumberOfProcessors = numberOfCPUs;
		this.mMbMemory = mbMemory;
		this.mOs = os;
		this.mIsActive = isActive;
		this.mSupportsX = supportsX;
		this.mTempDir = tempDir;
		this.mSftpRoot = sftpRoot;
	}

	/**
	 * Equality and hash rest on the database id alone. Two hosts not yet saved, both with id 0,
	 * compare equal, and a host's hash changes once an id is assigned.
	 */
	@Override
	public int hashCode()
	{
		return this.mId;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o instanceof FHost == false)
		{
			return false;
		}

		FHost host = (FHost) o;

		return (host.getId() == this.mId);
	}

	@Override
	public Boolean save()
	{
		return super.save();
	}

	@Override
	public Boolean update()
	{
		return super.save();
	}
	
	/**
	 * localhost needs no credentials; any other host counts as having auth only when both user
	 * name and password are non-empty.
	 */
	public Boolean hasAuth()
	{
		if(mHostName != null && mHostName.equals("localhost"))
		{
			return true;
		}
		
		return ( (getUserName() != null && !getUserName().isEmpty()) && (getPassword() != null && !getPassword().isEmpty()) );
	}

	@Override
	public Map<String, Object> toMap()
	{
		Map<String, Object> map = new HashMap<>();

		map.put("hostId", this.mId);
		map.put("hostName", this.mHostName);
		map.put("port", this.mPort);
		map.put("numberOfProcessors", this.mNumberOfProcessors);
		map.put("memory", this.mMbMemory);
		map.put("osId", this.mOs == null ? 0 : this.mOs.getId());
		map.put("tempDir", this.mTempDir);
		map.put("sftpRoot", this.mSftpRoot);
		map.put("active", this.mIsActive);
		map.put("supportsX", this.mSupportsX);
		map.put("knownHost", this.mKnownHost);
		map.put("hasAuth", hasAuth());
		map.put("usedProcessors", this.mNumberOfUsedProcessors);
		map.put("lockedProcessors", this.mNumberOfLockedProcessors);
		// A missing X port list is reported as -1; otherwise the raw comma-separated string is
		// reported.
		map.put("xPort", (this.mXPort == null ? -1 : this.mXPort));
		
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

	public void setHostName(String hostName)
	{
		this.mHostName = hostName.toLowerCase();
	}

	public String getHostName()
	{
		return this.mHostName;
	}

	public void setNumberOfProcessors(int numberOfProcessors)
	{
		this.mNumberOfProcessors = numberOfProcessors;
	}

	public int getNumberOfProcessors()
	{
		return this.mNumberOfProcessors;
	}

	public void setMbMemory(int mbMemory)
	{
		this.mMbMemory = mbMemory;
	}

	public int getMbMemory()
	{
		return this.mMbMemory;
	}

	public void setOs(FOperatingSystem os)
	{
		this.mOs = os;
	}

	public FOperatingSystem getOs()
	{
		return this.mOs;
	}

	public void setIsActive(Boolean isActive)
	{
		this.mIsActive = isActive;
	}

	public Boolean getIsActive()
	{
		return this.mIsActive;
	}

	public void setSupportsX(Boolean supportsX)
	{
		this.mSupportsX = supportsX;
	}

	public Boolean getSupportsX()
	{ 
		return this.mSupportsX;
	}
	
	protected void setApplications(Set<FApplication> applications)
	{
		this.mApplications = applications;
	}
	
	public Set<FApplication> getApplications()
	{
		return this.mApplications;
	}
	
	/**
	 * Adds the link on both sides so each object's set shows the association.
	 */
	public void addApplication(FApplication app)
	{
		this.getApplications().add(app);
		app.getHosts().add(this);
	}
	
	public void removeApplication(FApplication app)
	{
		this.getApplications().remove(app);
		app.getHosts().remove(this);
	}

	public void setTempDir(String tempDir)
	{
		this.mTempDir = tempDir;
	}

	public String getTempDir()
	{
		return this.mTempDir;
	}

	public void setSftpRoot(String sftpRoot)
	{
		this.mSftpRoot = sftpRoot;
	}

	public String getSftpRoot()
	{
		return this.mSftpRoot;
	}

	public Boolean useProcessor()
	{
		return useProcessors(1);
	}

	/**
	 * Example: with 8 processors, 3 used and 2 locked, a request for 3 fits exactly. A request for
	 * 4 would need 9, so it is refused and the counts stay unchanged.
	 */
	public Boolean useProcessors(int cpus)
	{
		if (this.mNumberOfProcessors < this.mNumberOfUsedProcessors + this.mNumberOfLockedProcessors + cpus)
		{
			return false;
		}
		this.mNumberOfUsedProcessors += cpus;

		return true;
	}

	public void freeProcessor()
	{
		freeProcessors(1);
	}

	public void freeProcessors(int cpus)
	{
		// Freeing more than are in use clamps the count at 0 instead of letting it go negative.
		if (this.mNumberOfUsedProcessors < cpus)
		{
			this.mNumberOfUsedProcessors = 0;
			return;
		}
		this.mNumberOfUsedProcessors -= cpus;
	}
	
	public void setNumberOfUsedProcessors(int numberOfUsedProcessors)
	{
		// Clamped to the total processor count; locked processors are not taken into account here.
		if(numberOfUsedProcessors > this.mNumberOfProcessors)
		{
			this.mNumberOfUsedProcessors = this.mNumberOfProcessors;
			return;
		}
		this.mNumberOfUsedProcessors = numberOfUsedProcessors;
	}

	public int getNumberOfUsedProcessors()
	{
		return this.mNumberOfUsedProcessors;
	}

	public int getNumberOfFreeProcessors()
	{
		// Free means the total minus both used and locked, e.g. 8 - 3 - 2 = 3.
		return this.mNumberOfProcessors - this.mNumberOfUsedProcessors - this.mNumberOfLockedProcessors;
	}

	public void setKnownHost(Boolean knownHost)
	{
		this.mKnownHost = knownHost;
	}

	public Boolean getKnownHost()
	{
		// localhost is always reported as known, whatever is stored; a null stored flag reads as
		// false.
		if(mHostName != null && mHostName.equals("localhost"))
		{
			return true;
		}
		
		if(mKnownHost == null)
		{
			return false;
		}
		
		return this.mKnownHost;
	}

	public void setPassword(String password)
	{
		mPassword = password;
	}

	public String getPassword()
	{
		return mPassword;
	}

	public void setUserName(String userName)
	{
		mUserName = userName;
	}

	public String getUserName()
	{
		return mUserName;
	}

	public void setPort(int port)
	{
		this.mPort = port;
	}

	public int getPort()
	{
		return mPort;
	}

	public void setNumberOfLockedProcessors(int mNumberOfLockedProcessors)
	{
		this.mNumberOfLockedProcessors = mNumberOfLockedProcessors;
	}

	public int getNumberOfLockedProcessors()
	{
		return mNumberOfLockedProcessors;
	}
	
	public boolean cloneAppsFrom(FHost from)
	{
		// A null result is logged and returns false; an empty list also returns false because
		// nothing is added.
		List<FApplicationInfo> appInfos = FApplicationInfo.getHostToApplicationMappingsByHost(from);
		
		if(appInfos == null)
		{
			FLogger.error("Trying to clone apps from a host that has no apps installed", this.getClass());
			return false;
		}
		
		boolean ret = false;
		
		for(FApplicationInfo cur : appInfos)
		{
			// Apps already mapped to this host are skipped, so their existing settings on this
			// host are kept.
			FApplicationInfo check = FApplicationInfo.getApplicationInfo(this, cur.getApp());
			if(check != null)
			{
				FLogger.info("Trying to clone app " + cur.getApp().getName() + " to host " + this.getHostName() + " which already has that app. Skipping...", this.getClass());
				continue;
			}
			
			ret = true;
			
			// The host is updated after linking so that the mapping row can be fetched and filled
			// in just below.
			this.addApplication(cur.getApp());
			this.update();
			
			FApplicationInfo appInfo = FApplicationInfo.getApplicationInfo(this, cur.getApp());
			appInfo.setNumberOfHardLics(cur.getNumberOfHardLics());
			appInfo.setPath(cur.getPath());
			appInfo.setPriority(cur.getPriority());
			// The copy starts with none of its hard licenses in use, whatever the source host has
			// in use.
			appInfo.setNumberOfUsedHardLics(0);
			appInfo.update();
		}
		
		// True only when at least one app was added.
		return ret;
	}
	
	public void setPortX(String xPort)
	{
		this.mXPort = xPort;
	}
	
	public String getPortX()
	{
		// A null or empty list reads as "0".
		if(this.mXPort == null || this.mXPort.isEmpty())
		{
			return "0";
		}
		return this.mXPort;
	}
	
	public int getXPort(int index)
	{
		if(this.mXPort == null)
		{
			return 0;
		}
		
		// Ports are read by position from the comma-separated list. For "6000, ,6002", index 0
		// gives 6000, index 1 is blank and gives 0, and index 3 is past the end and gives 0. A
		// non-numeric entry makes Integer.parseInt throw NumberFormatException.
		String[] ports = this.mXPort.split(",");
		if(index >= ports.length || ports[index].trim().isEmpty())
		{
			return 0;
		}
		return Integer.parseInt(ports[index].trim());
	}
	
	public boolean getIsLocal()
	{
		// Uses the same localhost test that hasAuth and getKnownHost use.
		return mHostName != null && mHostName.equals("localhost");
	}
}
