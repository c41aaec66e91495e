/*
 * Field-less marker whose type alone is the event's content.
 */
package com.fenrotec.common.event;

public class NetworkUpLongPollingAlive
{
}
