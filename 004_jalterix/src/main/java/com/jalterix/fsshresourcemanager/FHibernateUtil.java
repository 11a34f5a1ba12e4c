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

public class FHibernateUtil {
		
	private static SessionFactory sessionFactory;
	private static ThreadLocal<FHibernateUtil> theInstance = new ThreadLocal<FHibernateUtil>();
	private int mTransactionCount = 0;
	
	public static synchronized FHibernateUtil instance() {

		FHibernateUtil hu = theInstance.get();
		if (hu == null) {
			try {
				hu = new FHibernateUtil();
			} catch (HibernateException e) {
				FLogger.debug(e.getMessage(), FHibernateUtil.class);
			}
			theInstance.set(hu);
		}
		return hu;
	}
	
	public static synchronized void cleanupThreadLocal() {
		FHibernateUtil hu = theInstance.get();
		if (hu != null) {
			theInstance.remove();
		}
	}
	
	public static void tearDown() {
		sessionFactory.close();
	}

	public static void initialize(
			FSshResourceManagerConfiguration config)
			throws FInitalizeException {

		try {
			// Create the SessionFactory from hibernate.cfg.xml
			sessionFactory = buildSessionFactory(config);

		} catch (Throwable ex) {
			ex.printStackTrace();
			throw new FInitalizeException(ex.getMessage());

		}

	}
	
	/**
	 * Tries to connect to the database specified in the given configuration
	 * @param config
	 * @throws Throwable if we fail 
	 */
	public static void tryToInitialize(FSshResourceManagerConfiguration config) throws Throwable
	{
		//Attempt to establish a test connection
		Connection conn = null;
		Properties connectionProps = new Properties();
		connectionProps.put("user", config.getDbUser());
	    connectionProps.put("password", config.getDbPass());		
		Driver d = loadDriver(config.getJdbcDriver());
        if (d == null) {
        	throw new Exception("Could not load jdbc driver class: "+config.getJdbcDriver());
        }
        try
        {
	        conn = d.connect(config.getDbUrl(), connectionProps); 
	        if (conn == null) {
	        	throw new Exception("Failed to connect to the database");
	        }          
        }
        catch (SQLException ex){
        	throw new Exception("Failed to connect to the database: " + ex.getMessage());
        }
		    			
			//Create the SessionFactory from hibernate.cfg.xml
			SessionFactory newFactory = buildSessionFactory(config, false);
			SessionFactory oldFactory = sessionFactory;
			sessionFactory = newFactory;
		    FSshRMStateInitializer initer = new FSshRMStateInitializer(config.getBaseDir(), config.getPropsFile());
		    //reset the RSA configuration
		    FKeyPair currentKeys = FKeyPair.reset();
		    FRSA curRsa = config.getRSA();
		    try{
		    	initer.initRsaConfig(config, false);
		    }catch(FInitalizeException fie){
		    	config.setRSA(curRsa);
		    	FKeyPair.restore(currentKeys);
		    	sessionFactory = oldFactory;
		    	newFactory.close();	    	
		    	throw new Exception("Failed to check for RSA keys in the database");
		    }		    
		    oldFactory.close();		    
	}
	
	/**
	 * Try to load the specified JDBC driver class
	 * @param driverName the fully qualified class name of the driver
	 * @return the driver
	 * @throws SQLException
	 */
	private static Driver loadDriver(String driverName) throws SQLException {
        Driver driver;
        try {
            Class clazz = FHibernateUtil.class.getClassLoader()
                    .loadClass(driverName);
            driver = (Driver) clazz.newInstance();
        } catch (ClassNotFoundException e) {
            throw new SQLException("JDBC driver class not found: " + driverName,
                    e);
        } catch (Exception e) {
            throw new SQLException("Cannot instantiate JDBC driver class "
                    + driverName + ": " + e.getMessage(), e);
        }
        return driver;

    }

	private static SessionFactory buildSessionFactory(FSshResourceManagerConfiguration rmConfig) throws Throwable {

		return buildSessionFactory(rmConfig, true);
	}	
	private static SessionFactory buildSessionFactory(FSshResourceManagerConfiguration rmConfig, boolean warn) throws Throwable {
		// Create the SessionFactory from standard (hibernate.cfg.xml)
		// config file.

		//warn if you're using SQLite
		if (warn && rmConfig.getDbDialect().contains("SQLiteDialect")){
			FLogger.warn("You are using a SQLite database. This is not recommended for productive use!", FHibernateUtil.class);
		}
		
		Configuration config = new Configuration();
		config.setProperty("hibernate.connection.driver_class", rmConfig.getJdbcDriver());
		config.setProperty("hibernate.connection.url", rmConfig.getDbUrl());
		config.setProperty("hibernate.connection.username", rmConfig.getDbUser());
		config.setProperty("hibernate.connection.password", rmConfig.getDbPass());
		config.setProperty("hibernate.dialect", rmConfig.getDbDialect());
        config.setProperty("hibernate.connection.provider_class", "org.hibernate.connection.C3P0ConnectionProvider");
        config.setProperty("hibernate.c3p0.min", "5");
        config.setProperty("hibernate.c3p0.max_size", "20");
        config.setProperty("hibernate.c3p0.timeout", rmConfig.getDbTimeout());
        config.setProperty("hibernate.c3p0.max_statements", "50");
        config.setProperty("hibernate.current_session_context_class", "thread");
        config.setProperty("hibernate.cache.provider_class", "org.hibernate.cache.NoCacheProvider");
        config.setProperty("hibernate.show_sql", "false");
        config.setProperty("hibernate.hbm2ddl.auto", "update");
		config.addResource("com/jalterix/fsshresourcemanager/mappings.hbm.xml");
		return config.configure().buildSessionFactory();


	}

	public  synchronized SessionFactory getSessionFactory() {
		return sessionFactory;

	}

	public synchronized Session getSession(){
		return sessionFactory.getCurrentSession();
	}

	
	public synchronized Boolean startTransaction(){
		
		if (mTransactionCount > 0){
			mTransactionCount++;
			return true;			
		}//if
				
		try{
			getSession().beginTransaction();
		}catch(org.hibernate.HibernateException ex){
			ex.printStackTrace();
			mTransactionCount = 0;
			return false;			
		}//catch				
		
		mTransactionCount++;
		
		return true;
	
	}//start transaction
	
	public synchronized Boolean commit(){
	
		if(mTransactionCount == 0){			
			FLogger.error("Tried to commit with no transaction started", getClass());
			return false;			
		}//if
		
		mTransactionCount--;
		
		if (mTransactionCount > 0){
			return true;			
		}//if
		
			
		try{
			getSession().getTransaction().commit();
		}catch(org.hibernate.HibernateException ex){
			ex.printStackTrace();
			return false;			
		}//catch						
		
		sessionFactory.getCurrentSession().close();
		
		return true;
		
	}//commit.
	
	public synchronized Boolean rollBack(){
		if (mTransactionCount == 0){
			FLogger.error("Trying to rollback with no transaction started", getClass());
			return false;
		}//if
		
		mTransactionCount =0;
		
		try{
			getSession().getTransaction().rollback();
		}catch (org.hibernate.HibernateException ex){
			ex.printStackTrace();
			return false;			
		}//catch
		
		sessionFactory.getCurrentSession().close();
		
		return true;
		
	}//rollback
	
}//FHibernateUtil
