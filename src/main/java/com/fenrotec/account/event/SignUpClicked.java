/*
 * Empty class with no fields or logic; an instance carries nothing but its type.
 */
package com.fenrotec.account.event;

public class SignUpClicked {

    public SignUpClicked() {}
}
