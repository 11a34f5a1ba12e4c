/*
 * Persistent application definition holding a name, a description, required licences and
 * processors, and whether it needs X, with an X host and port index. It also holds a minimum
 * memory, a floating licence, a CAESES flag and the set of hosts it runs on. Static finders wrap
 * each query in a transaction on the FHibernateUtil singleton. addHost and removeHost update the
 * host association on both sides. toMap flattens the object, replacing related entities by their
 * ids.
 */
package com.jalterix.fsshresourcemanager.config;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;
import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

public class FApplication extends FDBObject
{
	private int					mId;
	private String				mName				= "";
	private int					mRequiredLicenses	= 1;
	private int					mRequiredProcessors	= 1;
	private String				mDescription		= "";
	private Boolean				mNeedsX				= false;
	private FFloatingLicense	mFloat				= null;
	private FHost				mXHost				= null;
	/**
	 * Null means no port index is set; toMap reports it as 0.
	 */
	private Integer				mXHostPortIndex		= null;
	private Integer				mMinMem				= 0;
	private Boolean				mIsCaeses			= false;
	private Set <FHost>			mHosts				= new HashSet <FHost> ( );

	/**
	 * Results are ordered by name ascending, and an empty table gives an empty list. A failed
	 * transaction start, session or commit gives null, and a rollback happens only when the
	 * session is missing.
	 */
	public static List <FApplication> getApplications ( )
	{
		if ( !FHibernateUtil.instance ( ).startTransaction ( ) ) {
			FLogger.error ( "A database error occured", FApplication.class );
			return null;
		}
		Session session = FHibernateUtil.instance ( ).getSession ( );
		if ( session == null ) {
			FLogger.error ( "A database error occured, could not create session", FApplication.class );
			FHibernateUtil.instance ( ).rollBack ( );
			return null;
		}
		// Query.list returns a raw list, hence the unchecked cast.
		List <FApplication> list = (List <FApplication>) session.createQuery ( "from FApplication order by name asc" ).list ( );
		if ( !FHibernateUtil.instance ( ).commit ( ) ) {
			FLogger.error ( "A database error occured", FApplication.class );
			return null;
		}
		return list;
	}

	/**
	 * session.get returns null when no row has this id. Unlike getApplications, a failed commit is
	 * only logged and the loaded object is still returned.
	 */
	public static FApplication getApplication ( int id )
	{
		if ( !FHibernateUtil.instance ( ).startTransaction ( ) ) {
			FLogger.error ( "A database error occured", FApplication.class );
			return null;
		}
		Session session = FHibernateUtil.instance ( ).getSession ( );
		if ( session == null ) {
			FLogger.error ( "A database error occured could not create session", FApplication.class );
			FHibernateUtil.instance ( ).rollBack ( );
			return null;
		}
		FApplication app = (FApplication) session.get ( FApplication.class, id );
		if ( !FHibernateUtil.instance ( ).commit ( ) ) {
			FLogger.error ( "A database error occured", FApplication.class );
		}
		return app;
	}

	/**
	 * All other fields keep their declared defaults: empty name and description, one licence, one
	 * processor, and no hosts.
	 */
	public FApplication ()
	{
		mNeedsX = false;
	}

	/**
	 * Fields not passed in keep their defaults: no floating licence or X host, minimum memory 0,
	 * and not CAESES.
	 */
	public FApplication (String name, int reqLics, int reqCpus, String description, Boolean needsX)
	{
		mName = name;
		mRequiredLicenses = reqLics;
		mRequiredProcessors = reqCpus;
		mDescription = description;
		mNeedsX = needsX;
	}

	@Override
	public Map <String, Object> toMap ( )
	{
		Map <String, Object> map = new HashMap <String, Object> ( );
		map.put ( "appId", mId );
		map.put ( "appName", mName );
		// Absent related entities and unset values become 0, and a null CAESES flag becomes false.
		// For example, an application without a floating licence gives floatId 0.
		map.put ( "floatId", mFloat == null ? 0 : mFloat.getId ( ) );
		map.put ( "requiredLicenses", mRequiredLicenses );
		map.put ( "requiredProcessors", mRequiredProcessors );
		map.put ( "description", mDescription );
		map.put ( "needsX", mNeedsX );
		map.put ( "xHost", mXHost == null ? 0 : mXHost.getId ( ) );
		map.put ( "xPortIndex", mXHostPortIndex == null ? 0 : mXHostPortIndex );
		map.put ( "isCaeses", mIsCaeses == null ? false : mIsCaeses );
		return map;
	}

	public void setId ( final int id )
	{
		mId = id;
	}

	public int getId ( )
	{
		return mId;
	}

	public void setName ( final String name )
	{
		mName = name;
	}

	public String getName ( )
	{
		return mName;
	}

	public void setRequiredLicenses ( final int requiredLicenses )
	{
		mRequiredLicenses = requiredLicenses;
	}

	public int getRequiredLicenses ( )
	{
		return mRequiredLicenses;
	}

	public void setRequiredProcessors ( final int requiredProcessors )
	{
		mRequiredProcessors = requiredProcessors;
	}

	public int getRequiredProcessors ( )
	{
		return mRequiredProcessors;
	}

	public void setDescription ( final String description )
	{
		mDescription = description;
	}

	public String getDescription ( )
	{
		return mDescription;
	}

	public void setNeedsX ( final Boolean needsX )
	{
		mNeedsX = needsX;
	}

	public Boolean getNeedsX ( )
	{
		return mNeedsX;
	}

	public void setFloat ( final FFloatingLicense fLic )
	{
		mFloat = fLic;
	}

	public FFloatingLicense getFloat ( )
	{
		return mFloat;
	}

	/**
	 * Replaces the whole set without touching the hosts' own application sets, unlike addHost.
	 */
	@SuppressWarnings("unused")
	protected void setHosts ( Set <FHost> hosts )
	{
		mHosts = hosts;
	}

	public Set <FHost> getHosts ( )
	{
		return mHosts;
	}

	/**
	 * Add a host relation to this app and add the app relation to the host
	 * @param host
	 */
	public void addHost ( FHost host )
	{
		getHosts ( ).add ( host );
		// The host side is updated too, so both ends of the association agree in memory.
		host.getApplications ( ).add ( this );
	}

	/**
	 * Remove a host relation from this app an from the host.
	 * @param host The host to remove
	 */
	public void removeHost ( FHost host )
	{
		getHosts ( ).remove ( host );
		// Mirrors addHost, dropping the link from both sides.
		host.getApplications ( ).remove ( this );
	}

	public void setHostX ( final FHost xHost )
	{
		mXHost = xHost;
	}

	public FHost getHostX ( )
	{
		return mXHost;
	}

	public void setHostXPortIndex ( final Integer xHostPortIndex )
	{
		mXHostPortIndex = xHostPortIndex;
	}

	public Integer getHostXPortIndex ( )
	{
		return mXHostPortIndex;
	}

	public void setMinMem ( final Integer minMem )
	{
		mMinMem = minMem;
	}

	public Integer getMinMem ( )
	{
		// A null stored value reads as 0.
		if ( mMinMem == null ) {
			return 0;
		}
		return mMinMem;
	}

	public Boolean getIsCaeses ( )
	{
		// A null stored value reads as false.
		if ( mIsCaeses == null ) {
			return false;
		}
		return mIsCaeses;
	}

	public void setIsCaeses ( final Boolean isCaeses )
	{
		mIsCaeses = isCaeses;
	}
}
