/*
 * Backend for the database settings page: it reads the resource manager's current database
 * connection settings over XML-RPC, renders them as an HTML form, and sends edited values back.
 * getCurrentSettings, run by init, fills the six fields and the passphrase flag. getForm builds
 * the page from those fields and disables every input when that flag or the inherited busy flag is
 * set. submitForm sends changes and copies them into the fields only on success, so the next form
 * shows them. Status text collects in mLastError, which getLastError hands out once; dialect class
 * names are shown to users by label through a fixed map.
 */
package com.jalterix.fsshresourcemanager.admin;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.xmlrpc.XmlRpcException;

public class FDatabaseBackend extends FAdministrationBackend
/**
 * Backend logic for the database settings page
 * @ingroup selftarget
 */
{
    private String mJdbcDriver;
    private String mHibernateDialect;
    private String mDbUrl;
    private int mTimeout;
    private String mDbUser;
    private String mDbPass;
    private String mLastError="";
    /**
     * Set from the server's rsaPassProblem entry; when true the form is rendered read-only with an
     * explanation.
     */
    private boolean mRsaPassProblem = false;
    
    /**
     * Keyed by dialect class name; the TreeMap keeps keys sorted, which fixes the order of the
     * select options in getForm and the index it computes.
     */
    private static final Map<String,String> mHibernateDialects = initHibernateDialects();

    private static Map<String, String> initHibernateDialects()
    {
        Map<String, String> map = new TreeMap<String, String>();

        map.put("org.hibernate.dialect.SQLiteDialect", "SQLite");

        map.put("org.hibernate.dialect.MySQLDialect", "MySQL");
        map.put("org.hibernate.dialect.MySQLInnoDBDialect", "MySQL with InnoDB");
        map.put("org.hibernate.dialect.MySQLMyISAMDialect", "MySQL with MyISAM");

        map.put("org.hibernate.dialect.PostgreSQLDialect", "PostgreSQL");

        map.put("org.hibernate.dialect.OracleDialect", "Oracle (any version)");
        map.put("org.hibernate.dialect.Oracle9Dialect", "Oracle 9i/10g");

        map.put("org.hibernate.dialect.SQLServerDialect", "Microsoft SQL Server");

        map.put("org.hibernate.dialect.DB2Dialect", "DB2");
        map.put("org.hibernate.dialect.DB2400Dialect", "DB2 AS/400");
        map.put("org.hibernate.dialect.DB2390Dialect", "DB2 OS390");

        map.put("org.hibernate.dialect.SybaseDialect", "Sybase");
        map.put("org.hibernate.dialect.SybaseAnywhereDialect", "Sybase Anywhere\t");

        map.put("org.hibernate.dialect.SAPDBDialect", "SAP DB");

        map.put("org.hibernate.dialect.InformixDialect", "Informix");

        map.put("org.hibernate.dialect.HSQLDialect", "HypersonicSQL");

        map.put("org.hibernate.dialect.IngresDialect", "Ingres");

        map.put("org.hibernate.dialect.ProgressDialect", "Progress");

        map.put("org.hibernate.dialect.MckoiDialect", "Mckoi SQL");

        map.put("org.hibernate.dialect.InterbaseDialect", "Interbase");

        map.put("org.hibernate.dialect.PointbaseDialect", "Pointbase");

        map.put("org.hibernate.dialect.FrontbaseDialect", "FrontBase");

        map.put("org.hibernate.dialect.FirebirdDialect", "Firebird");

        return map;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void getCurrentSettings() {
        if(mRpcClient == null || rpcPrefix == null)
            return;
        try {
            Object[] params = {};
            // The reply is a map of named entries, each cast to the type expected here.
            Map<String,Object> settings = (Map<String, Object>) mRpcClient.execute(rpcPrefix+"getCurrentDbSettings", params);
            setJdbcDriver((String) settings.get("jdbcDriver"));
            setHibernateDialect((String) settings.get("dialect"));
            setDbUrl((String) settings.get("url"));
            // The timeout arrives as text and is parsed here; only XmlRpcException is caught, so a
            // non-numeric value escapes to init.
            setTimeout(Integer.parseInt((String)settings.get("idleTimeout")));
            setDbUser((String) settings.get("userName"));
            setDbPass((String) settings.get("password"));
            mRsaPassProblem = ((Boolean)settings.get("rsaPassProblem")).booleanValue();
        } catch (XmlRpcException e) {
            e.printStackTrace();
            // On failure the fields keep their previous values, which are null on the first load,
            // and the message waits for getLastError.
            mLastError = "Failed to load the current database settings: " + e.getMessage();
            return;
        }
    }

    /**
     * Returns true only if the server accepted the settings. The string arguments must be
     * non-null, because equals is called on them.
     */
    @SuppressWarnings("unchecked")
    public boolean submitForm(String jdbcClassName, String dialect, String url, int idleConnectionTimeout, String userName, String password)
    {
        if(mRpcClient == null || rpcPrefix == null)
        {
            return false;
        }
        // Compares the values as submitted, before any label is turned into a class name; when all
        // six match, nothing is sent.
        if(jdbcClassName.equals(mJdbcDriver) && 
                dialect.equals(mHibernateDialect) && 
                url.equals(mDbUrl) &&
                idleConnectionTimeout==mTimeout &&
                userName.equals(mDbUser) &&
                password.equals(mDbPass))
        {
            mLastError= "No change";
            return false;
        }
        
        // Maps a display label back to the class name it is stored under. Text that is not a
        // label, such as a typed class name, is sent unchanged.
        if(mHibernateDialects.containsValue(dialect))
        {
            for(String d:mHibernateDialects.keySet())
                if(mHibernateDialects.get(d).equals(dialect))
                {
                    dialect = d;
                    break;
                }
        }
        // The timeout goes out as an int, unlike the string form in which it is read back.
        Object[] params = {jdbcClassName, dialect, url, idleConnectionTimeout, userName, password};
        try {
            Map<String,Object> response = (Map<String, Object>) mRpcClient.execute(rpcPrefix+"setDatabaseSettings", params);
            // The server's message is stored whether or not it reports success.
            mLastError = (String)response.get("message");
            if(!((Boolean)response.get("success")).booleanValue())
                return false;
        } catch (XmlRpcException e) {
            e.printStackTrace();
            mLastError = "An exception occured: " + e.getMessage();
            return false;
        }

        // The fields change only after a successful reply, so a rejected submit leaves the form
        // showing the previous settings.
        setJdbcDriver(jdbcClassName);
        setHibernateDialect(dialect);
        setDbUrl(url);
        setTimeout(idleConnectionTimeout);
        setDbUser(userName);
        setDbPass(password);

        return true;
    }

    /**
     * @return the mLastError
     */
    public String getLastError() {
        // Cleared on read, so each message is shown once.
        String cp=mLastError;
        mLastError="";
        return cp;
    }
    
    /**
     * Builds the form HTML from the current fields. Each value is HTML-escaped because it sits
     * inside a single-quoted attribute. Inputs get 'disabled' while the passphrase or busy flag is
     * set. The busy flag is current only if canDoAdministration ran earlier, for instance through
     * writeMenu.
     */
    public String getForm()
    {
        // Position of the current dialect in sorted key order, or -1 when it is not in the map.
        int selectedDialect = -1;
        StringBuilder sb=new StringBuilder();
        sb.append("<form id='dbForm' action='submitDb.jsp' method='post'><table><tr class='tableheader'><td>" +
        		"Database Settings (settings are not stored until you hit \"submit\")" +
        		"</td></tr>" +
        		"<tr><td>");
        sb.append("<p class='description'>The SshResourceManager needs a database to store its configuration. By default it uses a file based SQLite database which is not recommended for productive use.<br/><br/>" +
        		"In order to be able to communicate with the database the SshResourceManager needs a JDBC (Java Database Connectivity) driver. There are JDBC drivers available for all common databases. Please download " +
        		"the appropriate JDBC driver for your database and put it into the \""+"<i>dbdriver</i>\" subdirectory of the SshResourceManager installation.</p>");
        sb.append("</td></tr>" +
        		"<tr><td><table class='setup' width='100%'>" +
        		"<tr><td>"+"JDBC&nbsp;Driver"+"</td><td width='100%'><input style='width:100%' oninput='markDirty();' autocomplete='off' name='jdbcDriver' id='jdbcInput' value='" +
        		escapeHtml(getJdbcDriver())+ "' ");
        if(mRsaPassProblem||mSshrmBusy)
            sb.append("disabled");
        sb.append("/>" +
        		"<br/><span class='description'>This is the class that contains the JDBC driver for your database. The correct class name should be contained in the documentation of the JDBC driver.</span></td></tr>" +
        		"<tr><td>"+"Hibernate&nbsp;Dialect"+"</td><td><input autocomplete='off' oninput='markDirty();' id='dialectInput' name='dialect' value='");
        // A known class name is shown by its label with the class name as the title; an unknown
        // one is shown as it is.
        if(mHibernateDialects.containsKey(getHibernateDialect()))
        {
            sb.append(escapeHtml(mHibernateDialects.get(getHibernateDialect())));
            sb.append("' title='"+escapeHtml(getHibernateDialect()));
        }
        else
        {
            sb.append(escapeHtml(getHibernateDialect()));
            sb.append("' title='"+escapeHtml(getHibernateDialect()));
        }
        // Options are written as label,className pairs separated by semicolons, with no separator
        // after the last pair.
        sb.append("' selectBoxOptions='");
        int i=0;
        Iterator<String> it = mHibernateDialects.keySet().iterator();
        while(it.hasNext())
        {
            String e = it.next();
            // If the current dialect is the third key in sorted order, for example,
            // selectedDialect becomes 2.
            if(e.equals(getHibernateDialect()))
                selectedDialect=i;
            i++;
            sb.append(mHibernateDialects.get(e));
            sb.append(',');
            sb.append(e);
            if(it.hasNext())
                sb.append(";");
        }
        sb.append("' ");
        if(mRsaPassProblem || mSshrmBusy)
            sb.append("disabled");
        sb.append("/>" +
        		"<span class='description'>Databases understand slightly different dialects of the query language. " +
        		"Please select your database from the list or type the class name of the dialect. " +
        		"See also <a href='http://docs.jboss.org/hibernate/orm/3.5/api/org/hibernate/dialect/package-summary.html' target='blank'>this list</a></span></td></tr>" +
        		"<tr><td>" + "Database&nbsp;URL" + "</td><td><input style='width:100%' name='url' oninput='markDirty();' autocomplete='off' id='urlInput' value='" +
        				escapeHtml(getDbUrl())+ "' ");
        if(mRsaPassProblem || mSshrmBusy)
            sb.append("disabled");
        sb.append("/><br/><span class='description'>" +
        		"This is the URL of your database in JDBC syntax. " +
        		"The basic syntax is \"jdbc:<database system name>://&lt;server_name&gt;/&lt;database_name&gt;\". Example: jdbc:mysql://localhost/myDatabase</span></td></tr>" +
        		"<tr><td>" + "Timeout" + "</td><td><input style='width:100%' oninput='markDirty();' name='timeout' autocomplete='off' id='timeoutInput' value='" +
        				getTimeout() + "' ");
        if(mRsaPassProblem || mSshrmBusy)
            sb.append("disabled");
        sb.append(" onkeypress='validateNumberKey(event);'/>" +
       		"<br/><span class='description'>This is the timeout (in seconds) after which a connection to the database is considered to have failed.</span></td></tr>" +
    		"<tr><td>" + "User&nbsp;name" + "</td><td><input style='width:100%' name='user' oninput='markDirty();' autocomplete='off' id='userInput' value='" +
    				escapeHtml(getDbUser())+ "' ");
        if(mRsaPassProblem || mSshrmBusy)
            sb.append("disabled");
        sb.append("/>" +
        		"<br/><span class='description'>This is the username to use when connecting to the database</span></td></tr>" +
        		"<tr><td>" + "Password" + "</td><td><input style='width:100%' oninput='markDirty();' autocomplete='off' name='pass' type='password' id='passInput' value='" +
        				escapeHtml(getDbPass()) + "' ");
        if(mRsaPassProblem || mSshrmBusy)
            sb.append("disabled");
        // The submit button is always emitted disabled.
        sb.append("/>" +
        		"<br/><span class='description'>This is the password to use when connecting to the database</span></td></tr>" +
        		"<tr><td></td><td><input type='button' autocomplete='off' disabled id='submitButton' value='Submit' onclick='submitValues();'/></td></tr></table>" +
        		"</td></tr></table></form>");
        // The editable-select script is added only when the inputs are enabled. The current
        // dialect is JS-escaped because it is placed inside a single-quoted script string.
        if(!mRsaPassProblem && !mSshrmBusy)
        {
            sb.append("<script>createEditableSelect(document.getElementById('dialectInput'), " +
            		selectedDialect+",'"+escapeJs(getHibernateDialect())+"');</script>");
        }
        // These messages are set after the HTML is built, so callers read them with getLastError
        // after getForm. When both flags hold, the busy text replaces the passphrase text.
        if(mRsaPassProblem)
                mLastError = "The database settings cannot be changed from here, "
                        + "because the RSA keys are protected by a passphrase that is not preconfigured in the properties file.<br/>" +
                                "Please change the database settings manually by editing the properties file and restarting the SshResourceManager.<br/>"+
                                "Once you have edited the properties file, the SshResourceManager can be restarted from the " +
                                "<a href='index.jsp'>Update</a> page.";
        if(mSshrmBusy)
            mLastError = "The database settings cannot be changed right now because the SshResourceManager is busy (i.e. it has running, waiting, or finished jobs.<br/>Please wait for the SshResourceManager to be idle and reload this page.<br/>";
        
        return sb.toString();
    }

    /**
     * Null becomes the text "null". Quotes and apostrophes are encoded so a value cannot end its
     * quoted attribute; for example, it's becomes it&#39;s.
     */
    private static String escapeHtml(String s) {
        if (s == null)
            return "null";
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&#39;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    private static String escapeJs(String s) {
        if (s == null)
            return "null";
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '\\': out.append("\\\\"); break;
                case '\'': out.append("\\'"); break;
                case '"': out.append("\\\""); break;
                case '<': out.append("\\u003c"); break;
                case '>': out.append("\\u003e"); break;
                case '&': out.append("\\u0026"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }

    /**
     * @return the mJdbcDriver
     */
    public String getJdbcDriver() {
        return mJdbcDriver;
    }

    /**
     * @param jdbcDriver the mJdbcDriver to set
     */
    public void setJdbcDriver(String jdbcDriver) {
        this.mJdbcDriver = jdbcDriver;
    }

    /**
     * @return the mHibernateDialect
     */
    public String getHibernateDialect() {
        return mHibernateDialect;
    }

    /**
     * @param hibernateDialect the mHibernateDialect to set
     */
    public void setHibernateDialect(String hibernateDialect) {
        this.mHibernateDialect = hibernateDialect;
    }

    /**
     * @return the mDbUrl
     */
    public String getDbUrl() {
        return mDbUrl;
    }

    /**
     * @param dbUrl the mDbUrl to set
     */
    public void setDbUrl(String dbUrl) {
        this.mDbUrl = dbUrl;
    }

    /**
     * @return the mTimeout
     */
    public int getTimeout() {
        return mTimeout;
    }

    /**
     * @param timeout the mTimeout to set
     */
    public void setTimeout(int timeout) {
        this.mTimeout = timeout;
    }

    /**
     * @return the mDbUser
     */
    public String getDbUser() {
        return mDbUser;
    }

    /**
     * @param dbUser the mDbUser to set
     */
    public void setDbUser(String dbUser) {
        this.mDbUser = dbUser;
    }

    /**
     * @return the mDbPass
     */
    public String getDbPass() {
        return mDbPass;
    }

    /**
     * @param dbPass the mDbPass to set
     */
    public void setDbPass(String dbPass) {
        this.mDbPass = dbPass;
    }
    
}
