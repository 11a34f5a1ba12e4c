package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.config.FKeyPair;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.util.Properties;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * This class abstracts Hibernate.
 * It should be used to perform the common tasks that Hibernate needs, e.g
 * it will control the transactions and the closing of the session.
 * Its a dangerous class, it provides no protection against leaving the
 * database in an inconsistent state.
 */
public class FHibernateUtil {

	private static SessionFactory sessionFactory;
	
	private static ThreadLocal<FHibernateUtil> theInstance = new ThreadLocal<FHibernateUtil>();
	/**
	 * Nesting depth of the transactions started on this thread; only the call that brings it back
	 * to zero commits.
	 */
	private int mTransactionCount = 0;
	
	/**
	 * @return The per-thread instance of the HibernateUtil object.
	 * Creates it if no object yet exists for the current thread.
	 */
	public static synchronized FHibernateUtil instance() {
		FHibernateUtil hu = theInstance.get();

		// If construction fails, null is stored and returned, so the next call on this thread
		// tries again.
		if (hu == null) {
			try{
				hu = new FHibernateUtil();
			}catch(HibernateException e) {
				FLogger.debug(e.getMessage(),FHibernateUtil.class);
			}
			theInstance.set(hu);
		}

		return hu;
	}
	
	/**
	 * Call this when the current thread is terminating; if an instance
	 * exists for that thread it will be removed.
	 */
	public static synchronized void cleanupThreadLocal() {
		FHibernateUtil hu = theInstance.get();

		if (hu != null) {
			theInstance.remove();
		}
	}
	
	/**
	 * Closes the session factory.
	 */
	public static void tearDown()  {
		sessionFactory.close();
	}
	
	/**
	 * Tries to initialize the database - usually this is only called once upon system startup.
	 * It connects to the database directly to make sure it is reachable before building the hibernate layer.
	 * It will throw an exception if it fails.
	 * 
	 * @param config
	 * @throws FInitalizeException
	 */
	public static void initialize(FSshResourceManagerConfiguration config) throws FInitalizeException {
		Connection conn = null;
        Properties connectionProps = new Properties();
        connectionProps.put("user", config.getDbUser());
        connectionProps.put("password", config.getDbPass());
        
        // The probe connection only proves the database is reachable with these credentials before
        // Hibernate is built, and is closed at once.
        try {
        	Driver d = loadDriver(config.getJdbcDriver());
        	if (d == null) throw new FInitalizeException("Could not load jdbc driver class: " + config.getJdbcDriver());
        	conn = d.connect(config.getDbUrl(),connectionProps);
        	if (conn == null) throw new FInitalizeException("Failed to connect to the database");
        	conn.close();
        }catch (SQLException ex){
        	FLogger.warn(
        			"Failed to connect to the database: " + ex.getMessage(),
        			FHibernateUtil.class);
        	throw new FInitalizeException("Failed to connect to the database: " + ex.getMessage());
        }
        
		// Any failure while building the factory, not only Hibernate ones, is turned into
		// FInitalizeException.
		try {
			sessionFactory = buildSessionFactory(config);
		} catch (Throwable e) {
			e.printStackTrace();
			throw new FInitalizeException(e.getMessage());
		}
	
	}
	

	/**
	 * Tries to reconfigure the database.
	 * In case of an error an exception is thrown, and the database remains in its current state.
	 * 
	 * @param config
	 * @throws Throwable
	 */
	public static void tryToInitialize(FSshResourceManagerConfiguration config) throws Throwable {
		Connection conn = null;
        Properties connectionProps = new Properties();
        connectionProps.put("user", config.getDbUser());
        connectionProps.put("password", config.getDbPass());
        
        // Driver lookup is outside the try, so its SQLException reaches the caller unwrapped.
        Driver d = loadDriver(config.getJdbcDriver());
        if (d == null)
        	throw new Exception("Could not load jdbc driver class: " + config.getJdbcDriver());
        
        try {
        	conn = d.connect(config.getDbUrl(),connectionProps);
        	if (conn == null) throw new Exception("Failed to connect to the database");
        	conn.close();
        }catch (SQLException ex){
        	throw new Exception("Failed to connect to the database: " + ex.getMessage());
        }
        
        SessionFactory newFactory;
        SessionFactory oldFactory;
        FKeyPair currentKeys;
        FRSA curRsa;
        
        // The new factory is made current before the RSA check, and the old one is kept open so it
        // can be put back if that check fails.
        newFactory = buildSessionFactory(config,false);
        oldFactory = sessionFactory;
        sessionFactory = newFactory;
        FSshRMStateInitializer initer = new FSshRMStateInitializer(config.getBaseDir(), config.getPropsFile());
        
        // The current key pair and RSA object are saved so a failed check can restore them.
        currentKeys = FKeyPair.reset();
        curRsa = config.getRSA();
        
        try{
        	initer.initRsaConfig(config,false);
        }catch (FInitalizeException ex){
        	// restore the previous state
        	config.setRSA(curRsa);
        	FKeyPair.restore(currentKeys);
        	sessionFactory = oldFactory;
        	newFactory.close();
        	
        	throw new Exception("Failed to check for RSA keys in the database");
        }
        
        // The old factory is closed only after the new configuration passed every check.
        oldFactory.close();
			
	}
	
	private static Driver loadDriver(String driverName) throws SQLException{
		try{
			// The driver is loaded through this class's loader and instantiated directly, so it
			// need not be registered with DriverManager.
			Class clazz = FHibernateUtil.class.getClassLoader().loadClass(driverName);
			
			return (Driver)clazz.getDeclaredConstructor().newInstance();
		}catch (ClassNotFoundException e) {
			throw new SQLException("JDBC driver class not found: " + driverName, e);
		}catch (Exception e){
			throw new SQLException("Cannot instantiate JDBC driver class " + driverName + ": " + e.getMessage(), e);
		}

	}
	
	/**
	 * Builds a HibernateSessionFactory
	 * @param rmConfig See docs of class:ResourceManagerConfiguration.
	 * @throws Throwable
	 */
	private static SessionFactory buildSessionFactory(FSshResourceManagerConfiguration rmConfig)throws Throwable{
		return buildSessionFactory(rmConfig,true);
	}
	
	/**
	 * 
	 * @param rmConfig See docs of class:ResourceManagerConfiguration.
	 * @param warnIfSQLite
	 * @return a hibernate session factory
	 * @throws Throwable
	 */
	private static SessionFactory buildSessionFactory(FSshResourceManagerConfiguration rmConfig, boolean warnIfSQLite) throws Throwable {
		if (warnIfSQLite){
			if (rmConfig.getDbDialect().contains("SQLiteDialect"))
				FLogger.warn(
						"You are using a SQLite database. This is not recommended for productive use!",
						FHibernateUtil.class);
		}
		
	      // c3p0 keeps between 5 and 20 pooled connections and caches up to 50 statements; the
	      // timeout comes from the configuration.
	      Configuration config = new Configuration();
	      config.setProperty("hibernate.connection.driver_class",rmConfig.getJdbcDriver());
	      config.setProperty("hibernate.connection.url",rmConfig.getDbUrl());
	      config.setProperty("hibernate.connection.username",rmConfig.getDbUser());
	      config.setProperty("hibernate.connection.password",rmConfig.getDbPass());
	      config.setProperty("hibernate.dialect",rmConfig.getDbDialect());
	      config.setProperty("hibernate.connection.provider_class","org.hibernate.connection.C3P0ConnectionProvider");
	      config.setProperty("hibernate.c3p0.min","5");
	      config.setProperty("hibernate.c3p0.max_size","20");
	      config.setProperty("hibernate.c3p0.timeout",rmConfig.getDbTimeout());
	      config.setProperty("hibernate.c3p0.max_statements","50");
	      // The thread context binds getCurrentSession to the calling thread, matching the
	      // per-thread instances above.
	      config.setProperty("hibernate.current_session_context_class","thread");
	      //caching is turned off
	      config.setProperty("hibernate.cache.provider_class","org.hibernate.cache.NoCacheProvider");
	      config.setProperty("hibernate.show_sql","false");
	      // update alters the schema to match the mappings at startup and never drops existing
	      // tables.
	      config.setProperty("hibernate.hbm2ddl.auto","update");
	      config.addResource("com/jalterix/fsshresourcemanager/mappings.hbm.xml");
	      // configure() also reads hibernate.cfg.xml from the classpath.
	      return config.configure().buildSessionFactory();
	      
	 }

	 /**
	  * @return the session factory
	  */
	 public synchronized SessionFactory getSessionFactory() {
	      return sessionFactory;
	 }
	 
	 /**
	  * @return the session to use
	  */
	 public synchronized Session getSession() {
		 return sessionFactory.getCurrentSession();
	 }
	 
	/**
     * Starts a transaction.
     * Nested calls only increase the transaction count; the underlying
     * transaction is started by the first call.
     * 
     * Do not forget to commit() or rollBack()
     *
     * @return True if a transaction was started.
     */
    public synchronized Boolean
    startTransaction() {
        // Nested starts only raise the count; the Hibernate transaction belongs to the outermost
        // call.
        if (mTransactionCount > 0) {
            mTransactionCount++;
            return true;
        }

        try {
            getSession().beginTransaction();
        } catch (HibernateException ex) {
        	ex.printStackTrace();
            // A failed start resets the depth, so no commit is expected for it.
            mTransactionCount = 0;
            return false;
        }
        mTransactionCount++;
        return true;
    }
    
    /**
     * Commits pending transactions and disconnects.
     */
    public synchronized Boolean commit() {
        if (mTransactionCount == 0) {
            FLogger.error("Tried to commit with no transaction started",
                    getClass());
            return false;
        }

        // Inner commits only lower the count; at zero the transaction is committed and the session
        // closed, or rolled back and closed if the commit fails.
        mTransactionCount--;
        if (mTransactionCount > 0)
            return true;

        try {
            getSession().getTransaction().commit();
        } catch (HibernateException ex) {
        	ex.printStackTrace();
            try {
                getSession().getTransaction().rollback();
            } catch (HibernateException ex2) {
            	ex2.printStackTrace();
            }
            sessionFactory.getCurrentSession().close();
            return false;
        }
        sessionFactory.getCurrentSession().close();
        return true;
    }
    
    /**
     * Rolls back a pending transaction and disconnects.
     */
    public synchronized Boolean rollBack() {
        if (mTransactionCount == 0) {
            FLogger.error("Trying to rollback with no transaction started",
            		getClass());
            return false;
        }

        // A rollback ends every nesting level at once; outer commits that follow log an error and
        // return false.
        mTransactionCount = 0;

        try {
            getSession().getTransaction().rollback();
        } catch (HibernateException ex) {
        	ex.printStackTrace();
            return false;
        }
        
        sessionFactory.getCurrentSession().close();
        return true;
    }
}
