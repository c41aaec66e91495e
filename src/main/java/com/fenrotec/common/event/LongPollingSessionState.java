/*
 * Mutable holder for whether the application session is active, set through the constructor and
 * changeable later through its setter.
 */
package com.fenrotec.common.event;

public class LongPollingSessionState
{
	private boolean applicationSessionActive;

	public LongPollingSessionState( final boolean applicationSessionActive )
	{
		setApplicationSessionActive( applicationSessionActive );
	}

	public boolean isApplicationSessionActive()
	{
		return applicationSessionActive;
	}

	public void setApplicationSessionActive( final boolean applicationSessionActive )
	{
		this.applicationSessionActive = applicationSessionActive;
	}
}
