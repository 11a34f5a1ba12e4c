package com.jalterix.fsshresourcemanager;

/**
 * This class is a helper class managing a {@link PollingThread} for a task. 
 *
 */
class FTaskMonitor
{
	/**
	 * Nothing in this class assigns or starts the thread, so it stays null until set elsewhere.
	 */
	PollingThread	mPollingThread;
}
