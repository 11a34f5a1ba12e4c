/*
 * Base for entities persisted through Hibernate, giving each subclass save, delete and update
 * methods that each run one operation inside its own transaction. Each method starts a transaction
 * on the shared FHibernateUtil instance before asking it for the session, performs the operation,
 * then commits. The outcome is reported as true or false rather than thrown. Subclasses also
 * supply toMap.
 */
package com.jalterix.fsshresourcemanager.utils;

import com.jalterix.fsshresourcemanager.FHibernateUtil;
import com.jalterix.fsshresourcemanager.FLogger;

import java.util.Map;

import org.hibernate.Session;

public abstract class FDBObject {
	
	@SuppressWarnings("deprecation")
	public Boolean save () {
		// If the transaction cannot be started, false is returned with no rollback call.
		if (FHibernateUtil.instance().startTransaction()) {
			final Session session = FHibernateUtil.instance().getSession();
			if (session != null) {
				try {
					// saveOrUpdate lets Hibernate choose between insert and update for this
					// object, so one call serves both new and existing rows.
					session.saveOrUpdate(this);
  	    		} catch (org.hibernate.HibernateException ex) {
  	    			FLogger.error("A database error occured", getClass());
  	    			// The open transaction is rolled back before returning false, so the failed
  	    			// operation leaves nothing pending.
  	    			FHibernateUtil.instance().rollBack();
					ex.printStackTrace();
					return false;
  	    		}
  	    		// Reaching this point means the operation did not throw, so the boolean from
  	    		// commit becomes the result.
  	    		if (FHibernateUtil.instance().commit()) {
  	    			return true;
  	    		} else {
  	    			FLogger.error("A database error occured", getClass());
  	    			return false;
  	    		}
			} else {
				FLogger.error("A database error occured", getClass());
			    FHibernateUtil.instance().rollBack();
			    return false;
			}
		} else {
			FLogger.error("A database error occured", getClass());
			return false;
		}
	}
	
	@SuppressWarnings("deprecation")
	public Boolean delete () {
		if (FHibernateUtil.instance().startTransaction()) {
			final Session session = FHibernateUtil.instance().getSession();
			if (session != null) {
				try {
					// Removes this object's row; a HibernateException here is handled the same way
					// as in save.
					session.delete(this);
  	    		} catch (org.hibernate.HibernateException ex) {
  	    			FLogger.error("A database error occured", getClass());
  	    			FHibernateUtil.instance().rollBack();
					ex.printStackTrace();
					return false;
  	    		}
  	    		if (FHibernateUtil.instance().commit()) {
  	    			return true;
  	    		} else {
  	    			FLogger.error("A database error occured", getClass());
  	    			return false;
  	    		}
			} else {
				FLogger.error("A database error occured", getClass());
			    FHibernateUtil.instance().rollBack();
			    return false;
			}
		} else {
			FLogger.error("A database error occured", getClass());
			return false;
		}
	}
	
	@SuppressWarnings("deprecation")
	public Boolean update () {
		if (FHibernateUtil.instance().startTransaction()) {
			final Session session = FHibernateUtil.instance().getSession();
			if (session != null) {
				try {
					// Unlike save, this calls update directly, so Hibernate is not asked to choose
					// an insert.
					session.update(this);
  	    		} catch (org.hibernate.HibernateException ex) {
  	    			FLogger.error("A database error occured", getClass());
  	    			FHibernateUtil.instance().rollBack();
					ex.printStackTrace();
					return false;
  	    		}
  	    		if (FHibernateUtil.instance().commit()) {
  	    			return true;
  	    		} else {
  	    			FLogger.error("A database error occured", getClass());
  	    			return false;
  	    		}
			} else {
				FLogger.error("A database error occured", getClass());
			    FHibernateUtil.instance().rollBack();
			    return false;
			}
		} else {
			FLogger.error("A database error occured", getClass());
			return false;
		}
	}
	
	/**
	 * Each subclass supplies its own string-keyed view of its values.
	 */
	public abstract Map<String, Object> toMap ();
}
