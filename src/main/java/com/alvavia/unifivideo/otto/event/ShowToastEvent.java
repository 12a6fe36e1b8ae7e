/*
 * Immutable event holding a TOAST_TYPE style, a title, a detail line and a duration, all set once
 * in the constructor and read through getters.
 */
package com.alvavia.unifivideo.otto.event;

public class ShowToastEvent {
	private TOAST_TYPE mToastType;
	private String mTitle;
	private String mDetail;
	private int mDuration;

    public enum TOAST_TYPE {
    	ALERT,
    	DEFAULT,
    	WARNING,
    	HAPPY
    }
	
	/**
	 * Values are stored as passed, and none is checked.
	 */
	public ShowToastEvent(TOAST_TYPE toastType, String title, String detail, int duration){
		this.mToastType = toastType;
		this.mTitle = title;
		this.mDetail = detail;
		this.mDuration = duration;
	}
	
	public TOAST_TYPE getToastType(){
		return mToastType;
	}
	
	public String getTitle(){
		return mTitle;
	}
	
	public String getDetail(){
		return mDetail;
	}
	
	public int getDuration(){
		return mDuration;
	}
}
