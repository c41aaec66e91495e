/*
 * Mutable description of a network change: whether connectivity is lost, a reason string, whether
 * this is a failover, and whether Wi-Fi is present. The constructor sets all four through their
 * setters. Every field can be changed later.
 */
package com.fenrotec.common.event;

public class NetworkConnectionChange
{
	private boolean isFailover;
	private String reason;
	private boolean noConnectivity;
	private boolean hasWifi;

	/**
	 * The argument order (noConnectivity, reason, isFailover, hasWifi) differs from the field
	 * declaration order, so callers must match this signature.
	 */
	public NetworkConnectionChange( final boolean noConnectivity, 
									final String reason, 
									final boolean isFailover, 
									final boolean hasWifi )
	{
		setNoConnectivity(noConnectivity);
		setReason(reason);
		setFailover(isFailover);
		setHasWifi(hasWifi);
	}

	public boolean isFailover()
	{
		return isFailover;
	}

	public void setFailover(boolean isFailover)
	{
		this.isFailover = isFailover;
	}

	public String getReason()
	{
		return reason;
	}

	public void setReason(String reason)
	{
		this.reason = reason;
	}

	public boolean isNoConnectivity()
	{
		return noConnectivity;
	}

	public void setNoConnectivity(boolean noConnectivity)
	{
		this.noConnectivity = noConnectivity;
	}

	public boolean isHasWifi()
	{
		return hasWifi;
	}

	public void setHasWifi(boolean hasWifi)
	{
		this.hasWifi = hasWifi;
	}
}
