/*
 * Empty marker type: its class alone is the signal, with no data.
 */
package com.fenrotec.api.events;

public class RegisterSuccess {

}
