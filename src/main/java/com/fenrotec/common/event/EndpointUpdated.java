package com.fenrotec.common.event;

/**
 * Immutable event carrying one endpoint string; both the field and getEndpoint return it.
 */
public class EndpointUpdated
{
  public final String endpoint;

  public EndpointUpdated( final String endpoint )
  {
    this.endpoint = endpoint;
  }

  public String getEndpoint()
  {
    return endpoint;
  }
}
