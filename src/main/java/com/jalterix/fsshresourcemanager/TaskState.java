package com.jalterix.fsshresourcemanager;

/**
 * This enum defines the different possible states for a
 * {@link FTask}. 
 *
 */
enum TaskState
{
	/**
	 * Ids are given explicitly rather than taken from ordinal(), so reordering constants keeps
	 * each toInt() value.
	 */
	Unknown ( 0, "Unknown" ), New ( 1, "New" ), Running ( 2, "Running" ), Done ( 3, "Done" ), Canceled ( 4, "Canceled" ), Failed ( 5,
			"Failed" ), Suspended ( 6, "Suspended" ), Aborted ( 7, "Aborted" );

	private final int		mId;
	private final String	mName;

	private TaskState ( int id, String name )
	{
		mId = id;
		mName = name;
	}

	/**
	 * @return an integer id of this state
	 */
	int toInt ( )
	{
		return mId;
	}

	@Override
	public String toString ( )
	{
		return mName;
	}
}
