/*
 * Base class for the admin page backends, which talk to the resource manager's administration
 * interface over XML-RPC with HTTP basic authentication. init builds the client from a URL and the
 * credentials held in FsshResourceManagerServer's static adminUser and adminPass, then calls the
 * subclass hook getCurrentSettings so each page can load its state. canDoAdministration records
 * the server's answer in mSshrmBusy, which subclasses read while rendering.
 */
package com.jalterix.fsshresourcemanager.admin;

import com.jalterix.FsshResourceManagerServer;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

public abstract class FAdministrationBackend
/**
 * All backend logic must extend this class
 * @ingroup selftarget
 */
{
    /**
     * Null until init runs; every method checks it and returns a failure value without it.
     */
    XmlRpcClient mRpcClient;
    static final String rpcPrefix = "sshResourceManager.Admin.";
    String mLastMessage="";
    /**
     * Only canDoAdministration updates this, so it stays false until that call and keeps its last
     * value if the call throws.
     */
    boolean mSshrmBusy=false;
    private final String xmlRpcCheck = "sshResourceManager.canPerformUpdate";
    final String mSuccessKey = "success";
    final String mMessageKey = "message";

    public void init(String rmUrl) throws MalformedURLException
    {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(rmUrl));
        config.setUserAgent("FSshResourceManagerAdminUtility");
        config.setBasicUserName(FsshResourceManagerServer.adminUser);
        config.setBasicPassword(FsshResourceManagerServer.adminPass);
        
        mRpcClient = new XmlRpcClient();
        mRpcClient.setConfig(config);
        // Runs only after the client is configured, because the hook makes its own RPC calls.
        getCurrentSettings();
    }
    
    protected abstract void getCurrentSettings();

    /**
     * @return the mLastMessage
     */
    public String getLastMessage() {
        return mLastMessage;
    }

    public boolean canDoAdministration()
    {
        if(mRpcClient == null || rpcPrefix == null)
        {
            return false;
        }
        try {
            Object[] params = new Object[0];
            // A true reply means updates are allowed, so busy is its negation; a false reply gives
            // busy = true and a false return.
            mSshrmBusy= !(Boolean)mRpcClient.execute(xmlRpcCheck, params);
            return !mSshrmBusy;
        } catch (XmlRpcException e) {
            e.printStackTrace();
        }
        return false;
    }

    public String writeMenu()
    {
        if(canDoAdministration())
            return "<script>writeMenu();var disableAll = false;</script>";
        else
            return "<table><tr><td><script>writeMenu(); var disableAll = true;</script></td></tr>" +
            		"<tr><td><span style='color:#ff0000'><b>The SshResourceManager is busy (i.e. it has running, waiting, or finished jobs).</b></span></td></tr></table>";

    }

    /**
     * Calls rpcPrefix + rpcMethod with value as the only argument and returns the reply's success
     * flag. mLastMessage ends as the server's message if one is present, empty if not, the
     * exception text on failure, or the invalid-state text when there is no client.
     */
    protected boolean setProperty(Object value, String rpcMethod)
    {
        mLastMessage = "Invalid state, please reload the page";
        if(mRpcClient == null || rpcPrefix == null)
        {
            return false;
        }

        mLastMessage = "";
        Object[] params = {value};
        try {
            @SuppressWarnings("unchecked")
            Map<String,Object> res = (Map<String, Object>) mRpcClient.execute(rpcPrefix + rpcMethod, params);
            if(res.containsKey(mMessageKey))
                mLastMessage = (String) res.get(mMessageKey);
            if((Boolean)res.get(mSuccessKey))
            {
                return true;
            }
        } catch (XmlRpcException e) {
            e.printStackTrace();
            mLastMessage = "An exception occured: " + e.getMessage();
        }

        return false;
    }
    
}
