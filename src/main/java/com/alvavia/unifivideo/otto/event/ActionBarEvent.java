/*
 * Event carrying one BUTTON_TYPE value that identifies an action bar button, set once in the
 * constructor.
 */
package com.alvavia.unifivideo.otto.event;

public class ActionBarEvent {

	public enum BUTTON_TYPE{
		TEXT_RIGHT_1,
		IMAGE_RIGHT_1,
		IMAGE_RIGHT_2,
	}
	
	private BUTTON_TYPE buttonType;
	
	public ActionBarEvent(BUTTON_TYPE buttonType) {
		this.buttonType = buttonType;
	}
	
	public BUTTON_TYPE getButtonType() {
		return buttonType;
	}
	
}
