package com.jalterix.fsshresourcemanager;

import com.jalterix.fsshresourcemanager.utils.FDBObject;

import java.util.Map;

/**
 * Abstract database-backed task tied to one job; it starts in the New state and subclasses supply
 * perform.
 */
abstract class FTask extends FDBObject
{
	protected FJob			mJob;

	protected TaskState	mState	= TaskState.New;

	private int				mId;

	FJob getJob ( )
	{
		return mJob;
	}

	/**
	 * Requires setJob first; with no job set this throws NullPointerException.
	 */
	String getJobId ( )
	{
		return mJob.getJobId ( );
	}

	TaskState getState ( )
	{
		return mState;
	}

	abstract Boolean perform ( );

	void setJob ( FJob job )
	{
		mJob = job;
	}

	void setState ( TaskState state )
	{
		mState = state;
	}

	@Override
	public Map <String, Object> toMap ( )
	{
		return null;
	}

	private void setId ( int id )
	{
		mId = id;
	}

	public int getId ( )
	{
		return mId;
	}
}
