/*
 * Backend for the export and import page, where each action is a single XML-RPC call to the
 * resource manager. triggerExport asks the server to export and returns its string reply.
 * checkUploadedFile asks the server to validate an uploaded file and turns the reply into a
 * display message. triggerImport runs the import, optionally including the file's database
 * settings. No state is loaded at init, and only triggerImport writes mLastError; getForm returns
 * the static page HTML.
 */
package com.jalterix.fsshresourcemanager.admin;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;

public class FExportBackend extends FAdministrationBackend
/**
 * Backend logic for exporting and importing the settings
 * @ingroup selftarget
 */
{
    String mLastError="";
    /**
     * This page has no settings to load.
     */
    @Override
    protected void getCurrentSettings() {
        
    }
    
    /**
     * Unlike the database backend, this getter does not clear the message.
     */
    public String getLastError() {
        return mLastError;
    }

    /**
     * Returns the server's reply unchanged, or "failed" when there is no client or the call
     * throws.
     */
    public String triggerExport()
    {
        if(mRpcClient == null || rpcPrefix == null)
        {
            return "failed";
        }
        
        Object[] params = {true};
        String res="failed";
        try {
            res = (String) mRpcClient.execute(rpcPrefix+"triggerExport", params);
            return res;
        } catch (XmlRpcException e) {
            e.printStackTrace();
        }
        
        return  "failed";
    }

    /**
     * Returns "Error: " plus the server's message when validation fails, and the message when
     * validation succeeds with a non-empty one. It returns an empty string otherwise, including
     * when there is no client or the call throws.
     */
    @SuppressWarnings("unchecked")
    public String checkUploadedFile(String filename)
    {
        if(mRpcClient == null || rpcPrefix == null)
        {
            return "";
        }
        
        Object[] params = {filename};
        String res="";
        try {
            Map<String,Object> answer = (Map<String, Object>) mRpcClient.execute(rpcPrefix+"validateExportFile", params);
            String message = (String) answer.get("message");
            if(!((Boolean)answer.get("success")).booleanValue())
            {
                res="Error: ";
                res+=message;
            } else
                if(!message.isEmpty())
                {
                    res = message;
                }
            return res;
       } catch (XmlRpcException e) {
            e.printStackTrace();

        }
        
        return "";
    }


    @SuppressWarnings("unchecked")
    public boolean triggerImport(String filename, boolean dbSettings)
    {
        if(mRpcClient == null || rpcPrefix == null)
        {
            return false;
        }

        // dbSettings decides whether the file's database settings are imported too; the page text
        // says the current database is cleared when they are not.
        Object[] params = {filename, dbSettings};
        try {
            Map<String,Object> res = (Map<String, Object>) mRpcClient.execute(rpcPrefix+"doImport", params);
            // mLastError keeps its previous message if the reply has none, and it is not updated
            // when the call throws.
            if(res.containsKey(mMessageKey))
                mLastError = (String) res.get(mMessageKey);
            if((Boolean)res.get(mSuccessKey))
            {
                return true;
            }
        } catch (XmlRpcException e) {
           e.printStackTrace();
        }

        return false;
    }

    /**
     * The Import button starts disabled, and the upload area is an empty div with id
     * file-uploader. The buttons call the page functions triggerExport and triggerImport.
     */
    public String getForm()
    {
        StringBuilder sb=new StringBuilder();
        sb.append("<table width='100%'><tr class='tableheader'><td>"+"Export and import SshResourceManager settings"+"</td></tr><tr><td>");
        sb.append("<p class='description'>The configuration of the SshResourceManager can be exported in XML format. Press the \"Export\" button to save the current configuration." +
        		  "<br/><br/>An exported configuration can be imported again. Press the \"Upload file\" button to chose a file or drag and drop a file to it. " +
        		  "If it is a valid file it can be imported by pressing the \"Import\" button. The export file contains the database settings. If you chose to not import it, " +
        		  "<b>the current database will be cleared before importing.</b></p>");

        sb.append("</td></tr><tr><td><table width='100%'><tr class='tableheader'><td>Export settings</td></tr><tr><td><table class='setup' width='100%'>" +
        		"<tr><td></td><td>" +
        		"<input type='button' onclick='triggerExport();' value='Export'/>" +
        		"</td></tr>" +
        		"</table></td></tr></table>");
        sb.append("</td></tr><tr><td>" +
        		"<table width='100%'><tr class='tableheader'><td>Import settings</td></tr>" +
        		"<tr><td><table class='setup' width='100%'>" +
        		"<tr><td>Upload file</td><td><div id='file-uploader'></div></td></tr>" +
        		"<tr><td title='The export file includes the information about the database used. If this checkbox is checked that part of the file is imported. If not, the current database will be used. WARNING: When importing into the current database the current grid configuration will be lost!'>Import Database Settings</td>" +
        		"<td><input title='The export file includes the information about the database used. If this checkbox is checked that part of the file is imported. If not, the current) database will be used. WARNING: When importing into the current database the current grid configuration will be lost!' type='checkbox' id='importDbSettings' autocomplete='off'/></td></tr>" +
        		"<tr><td id='currentFile'></td><td><input type='button' onclick='triggerImport();' value='Import' id='importButton' disabled/></td></tr>" +
        		"</table></td></tr></table>");
        sb.append("</td></tr></table>");
        return sb.toString();
    }

}
