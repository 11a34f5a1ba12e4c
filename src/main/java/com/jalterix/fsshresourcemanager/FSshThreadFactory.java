/*
 * Thread factory that wraps each runnable in a plain new thread with no settings changed.
 */
package com.jalterix.fsshresourcemanager;

import java.util.concurrent.ThreadFactory;

class FSshThreadFactory implements ThreadFactory
{
	@Override
	public Thread newThread ( final Runnable r )
	{
		return new Thread ( r );
	}
}
