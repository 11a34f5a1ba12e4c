package com.jalterix.fsshresourcemanager;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Defines the Interface for a Scheduler, once implemented within a class, a
 * scheduler with the corresponfing functionality is available
 *
 */
public interface FIScheduler {
    /**
     * Receives every queue at once as a list of lists, plus a map from String keys to Dates. This
     * lets the choice compare queues with each other rather than look at one queue in isolation.
     */
    FJob selectNextJobToRun(List<List<FJob>> queues,Map<String,Date> lastFill);
    /**
     * Sets the HostManager that is used for determining which hosts are currently available etc.
     */
    void setHostManager(FHostManager hostManager);
    
    /**
     * Sets a hint for the scheduler
     */
    void setSchedulerHint(String schedulerSqlHint);
    
    /**
     * If set to true, debug messages will be shown
     */
    void setSchedulerDebug(boolean schedulerDebug);
    
    /**
     * Sets whether the scheduler checks that hosts are known
     */
    void setCheckKnownHost(boolean checkKnownHost);
}
