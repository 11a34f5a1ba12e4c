package com.jalterix.fsshresourcemanager;

class PollingThread extends Thread
{
	/**
	 * Neither this field nor FTaskMonitor.mPollingThread is assigned by these classes.
	 */
	FTaskMonitor mParent;

	@Override
	public void run ( )
	{
		/*
		 * TODO implement a thread that will check the jobs periodically at given
		 * intervals and test/set/check various things like errors, file transfers, etc...
		 */
	}
}
