package com.jalterix.fsshresourcemanager;

/**
 * Base class for JobCanceler implementations. An implementation provides the
 * commands to find the process of a job on a host, to kill it and to confirm
 * that it has been killed.
 *
 */
public abstract class FIJobCanceler {
    
    /**
     * Stays null until setContext is called, so implementations cannot use it in their
     * constructors.
     */
    protected FJobCanceler mContext;
    
    /** 
     * Use this to store the context within this object. The context is the surrounding FJobCanceler.
     * 
     * @param c the surrounding FJobCanceler
     */
    void setContext(FJobCanceler c) {
        // Package-private, so only classes in this package can set the context; a second call
        // replaces the first.
        mContext = c;
    }
    /**
     * Defines the command to send to the host computer via SSH to find the process id of the job.
     * @param username the user the process runs for
     * @param applicationName the name of the application
     * @return command to execute on the host SHELL via SSH
     */
    public abstract String getPIDCommand(String username, String applicationName);
    /**
     * this takes the response output for getPIDCommand and processes the data returned.
     * For canceling a job, the PID needs to be identified within this information.
     * @param response The information obtained from the SSH command defined in getPIDCommand().
     * @return the process id of the process found by the getPIDCommand() execution
     */
    public abstract int getPIDFromResponse(String response);
    /**
     * this will define the command to send to the host computer via SSH to actually kill the process
     * defined by <code>PID</code>.
     * @param PID A valid process id on the host computer for the running process
     * @return valid cancelation command to execute on the host SHELL via SSH
     */
    public abstract String getKillCommand(int PID);
    /**
     * This defines the command that verifies that the PID no longer exists.
     * @param PID A valid process id on the host computer for the running process
     * @return valid verification command to execute on the host SHELL via SSH
     */
    public abstract String getConfirmKillCommand(int PID);
    /**
     * Evaluate the response from the confirmation.
     * Must return true only if there is no process any more running for this
     * @param response response from the SSH command defined in getConfirmKillCommand()
     * @return true if kill has verified, false otherwise
     */
    public abstract boolean confirmKill(String response);
}
