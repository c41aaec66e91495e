/*
 * Holds one displayed flag, given at construction and changeable afterwards through setDisplayed.
 */
package com.fenrotec.camera.event;

public class CamaraDetailFragmentDisplayed {
	boolean displayed = false;
	
	public CamaraDetailFragmentDisplayed(boolean displayed) {
		this.displayed = displayed;
	}
	
	public boolean isDisplayed(){
		return displayed;
	}

	public void setDisplayed(boolean displayed) {
		this.displayed = displayed;
	}
}
