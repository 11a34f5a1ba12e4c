/*
 * Persistent link between one host and one application, holding the executable path on that host,
 * a priority, and a count of hard licences with how many are in use. Static finders run their
 * query inside a transaction on the FHibernateUtil singleton. They return null if the transaction
 * or session cannot be had, while a failed commit is only logged and the result still returned.
 * The instance methods move the used-licence count up and down, and its setter keeps it from going
 * below 0. Two mappings are equal when their application and host ids match.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

public class FApplicationInfo extends FDBObject implements Serializable
{
	private static final long	serialVersionUID			= -4916533508048444077L;
	private String				mPath						= "";
	private Integer				mNumberOfHardLics			= 0;
	private Integer				mPriority					= 0;
	private FHost				mHost						= null;
	private FApplication		mApp						= null;
	/**
	 * Never negative after the setter, but nothing caps it at mNumberOfHardLics.
	 */
	private Integer				mNumberOfUsedHardLics		= 0;

	public static List <FApplicationInfo> getHostToApplicationMappings ( )
	{
		if ( !FHibernateUtil.instance ( ).startTransaction ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
			return null;
		}
		Session session = FHibernateUtil.instance ( ).getSession ( );
		if ( session == null ) {
			FLogger.error ( "A database error occured could not create session", FApplicationInfo.class );
			FHibernateUtil.instance ( ).rollBack ( );
			return null;
		}
		// Every mapping is returned, unfiltered and unordered.
		List <FApplicationInfo> list = (List <FApplicationInfo>) session.createQuery ( "from FApplicationInfo" ).list ( );
		if ( !FHibernateUtil.instance ( ).commit ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
		}
		return list;
	}

	public static List <FApplicationInfo> getHostToApplicationMappingsByHost (final FHost host)
	{
		// A null host yields an empty list without a database call, whereas database failures
		// yield null, so callers must handle both.
		if ( host == null ) {
			FLogger.warn ( "Trying to get application info for host null", FApplicationInfo.class );
			return new ArrayList<FApplicationInfo> ();
		}
		if ( !FHibernateUtil.instance ( ).startTransaction ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
			return null;
		}
		Session session = FHibernateUtil.instance ( ).getSession ( );
		if ( session == null ) {
			FLogger.error ( "A database error occuredCould not create session", FApplicationInfo.class );
			FHibernateUtil.instance ( ).rollBack ( );
			return null;
		}
		// The host entity is bound to positional parameter 0 and matched by its identity.
		List <FApplicationInfo> list = (List <FApplicationInfo>) session.createQuery ( "from FApplicationInfo where host=?" ).setEntity ( 0, host ).list ( );
		if ( !FHibernateUtil.instance ( ).commit ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
		}
		return list;
	}

	public static List <FApplicationInfo> getHostToApplicationMappingsByApp (final FApplication app)
	{
		// Same contract as the by-host query: a null app gives an empty list, and a database
		// failure gives null.
		if ( app == null ) {
			FLogger.warn ( "Trying to get application info for app null", FApplicationInfo.class );
			return new ArrayList<FApplicationInfo> ();
		}
		if ( !FHibernateUtil.instance ( ).startTransaction ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
			return null;
		}
		Session session = FHibernateUtil.instance ( ).getSession ( );
		if ( session == null ) {
			FLogger.error ( "A database error occured could not create session", FApplicationInfo.class );
			FHibernateUtil.instance ( ).rollBack ( );
			return null;
		}
		List <FApplicationInfo> list = (List <FApplicationInfo>) session.createQuery ( "from FApplicationInfo where app=?" ).setEntity ( 0, app ).list ( );
		if ( !FHibernateUtil.instance ( ).commit ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
		}
		return list;
	}

	public static FApplicationInfo getApplicationInfo (FHost host, FApplication app)
	{
		// Here a null argument yields null rather than an empty list.
		if ( host == null || app == null ) {
			FLogger.warn ( "Trying to get application info for app null or host null", FApplicationInfo.class );
			return null;
		}
		if ( !FHibernateUtil.instance ( ).startTransaction ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
			return null;
		}
		Session session = FHibernateUtil.instance ( ).getSession ( );
		if ( session == null ) {
			FLogger.error ( "A database error occured could not create session", FApplicationInfo.class );
			FHibernateUtil.instance ( ).rollBack ( );
			return null;
		}
		// uniqueResult gives null when no row matches, and throws if more than one mapping exists
		// for this host and application.
		FApplicationInfo appInfo = (FApplicationInfo) session.createQuery ( "from FApplicationInfo where host=? and app=?" ).setEntity ( 0, host ).setEntity ( 1, app ).uniqueResult ( );
		if ( !FHibernateUtil.instance ( ).commit ( ) ) {
			FLogger.error ( "A database error occured", FApplicationInfo.class );
		}
		return appInfo;
	}

	@Override
	public Map <String, Object> toMap ( )
	{
		// Needs mApp and mHost set; if either is null this throws NullPointerException.
		Map <String, Object> map = new HashMap <String, Object> ( );
		map.put ( "appId", mApp.getId ( ) );
		map.put ( "hostId", mHost.getId ( ) );
		map.put ( "pathToExe", mPath );
		map.put ( "numberOfHardLics", mNumberOfHardLics );
		map.put ( "prio", mPriority );
		map.put ( "usedHardLics", mNumberOfUsedHardLics );
		return map;
	}

	public void setPath ( final String path )
	{
		if ( path == null ) {
			mPath = "";
			return;
		}
		// Only leading whitespace is removed, so "  /opt/x/run " becomes "/opt/x/run ". A null
		// path is stored as empty.
		mPath = path.replaceAll ( "^\\s+", "" );
	}

	public String getPath ( )
	{
		// Stripping again on read covers values that reached mPath without going through this
		// setter.
		return mPath.replaceAll ( "^\\s+", "" );
	}

	public void setNumberOfHardLics ( final Integer numberOfHardLics )
	{
		// A null count is stored as 0.
		if ( numberOfHardLics == null ) {
			mNumberOfHardLics = 0;
			return;
		}
		mNumberOfHardLics = numberOfHardLics;
	}

	public int getNumberOfHardLics ( )
	{
		return mNumberOfHardLics == null ? 0 : mNumberOfHardLics;
	}

	public void setPriority ( final Integer priority )
	{
		// A null priority is stored as 0.
		if ( priority == null ) {
			mPriority = 0;
			return;
		}
		mPriority = priority;
	}

	public int getPriority ( )
	{
		return mPriority == null ? 0 : mPriority;
	}

	public void setHost ( final FHost host )
	{
		mHost = host;
	}

	public FHost getHost ( )
	{
		return mHost;
	}

	public void setApp ( final FApplication app )
	{
		mApp = app;
	}

	public FApplication getApp ( )
	{
		return mApp;
	}

	@Override
	public boolean equals ( final Object o )
	{
		if ( !(o instanceof FApplicationInfo) ) {
			return false;
		}
		FApplicationInfo ai = (FApplicationInfo) o;
		// Compares ids only, so both objects need their app and host set.
		if ( ai.getApp ( ).getId ( ) == mApp.getId ( ) && ai.getHost ( ).getId ( ) == mHost.getId ( ) ) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode ( )
	{
		// Hashes the two ids joined as text. App 12 with host 3 and app 1 with host 23 both hash
		// "123", which is only a collision and stays consistent with equals.
		String tmp = "" + mApp.getId ( );
		tmp += mHost.getId ( );
		return tmp.hashCode ( );
	}

	public Boolean start ( )
	{
		// Takes one hard licence when the used count is below the total. With 2 total and 2 used
		// it returns false and changes nothing. It counts one licence regardless of the
		// application's required licences.
		if ( getNumberOfUsedHardLics ( ) >= getNumberOfHardLics ( ) ) {
			return false;
		}
		setNumberOfUsedHardLics ( getNumberOfUsedHardLics ( ) + 1 );
		return true;
	}

	public Boolean stop ( )
	{
		// At 0 used nothing is freed and false is returned.
		if ( getNumberOfUsedHardLics ( ) == 0 ) {
			return false;
		}
		setNumberOfUsedHardLics ( getNumberOfUsedHardLics ( ) - 1 );
		return true;
	}

	/**
	 * @return true if enough free hard licenses are available to launch
	 * the application, false otherwise
	 */
	public Boolean canRunOnHardLics ( )
	{
		// Compares free licences with the application's required count. For example, 4 total, 3
		// used and 2 required gives 1 free, so the result is false.
		int required = mApp.getRequiredLicenses ( );
		if ( getNumberOfFreeHardLics ( ) >= required ) {
			return true;
		}
		return false;
	}

	public void setNumberOfUsedHardLics ( final Integer numberOfUsedHardLics )
	{
		// Null and negative values become 0, so freeing more than is used bottoms out: 1 used
		// after freeHardLics(3) gives 0, not -2. There is no upper bound.
		if ( numberOfUsedHardLics == null ) {
			this.mNumberOfUsedHardLics = 0;
		} else {
			if ( numberOfUsedHardLics < 0 ) {
				this.mNumberOfUsedHardLics = 0;
			} else {
				this.mNumberOfUsedHardLics = numberOfUsedHardLics;
			}
		}
	}

	public Integer getNumberOfFreeHardLics ( )
	{
		// Unboxes both fields directly; if useHardLics pushes used above total, the result is
		// negative.
		return this.mNumberOfHardLics - this.mNumberOfUsedHardLics;
	}

	public Integer getNumberOfUsedHardLics ( )
	{
		return mNumberOfUsedHardLics;
	}

	public void useHardLics ( int amount )
	{
		// Unlike start, there is no check against the total, so the used count can exceed it.
		setNumberOfUsedHardLics ( getNumberOfUsedHardLics ( ) + amount );
	}

	public void freeHardLics ( int amount )
	{
		// A negative result is clamped to 0 by the setter.
		setNumberOfUsedHardLics ( getNumberOfUsedHardLics ( ) - amount );
	}
}
