/*
 * Event carrying a fragment to show and whether it goes on the back stack.
 */
package com.alvavia.unifivideo.otto.event;

import android.os.Bundle;

import com.alvavia.unifivideo.fragment.BaseFragment;

public class ShowFragmentEvent {

	BaseFragment mFragment;
	
	Bundle mBundle;
	
	boolean mAddToBackStack;
	
	public ShowFragmentEvent(BaseFragment fragment){
		// The one-argument form sets addToBackStack to true.
		this(fragment, true);
	}
	
	/**
	 * The fragment is kept as given, and a null fragment is not rejected.
	 */
	public ShowFragmentEvent(BaseFragment fragment, boolean addToBackStack){
		this.mFragment = fragment;
		this.mAddToBackStack = addToBackStack;
	}

	public Bundle getBundle() {
		return mBundle;
	}

	public BaseFragment getFragment() {
		return mFragment;
	}
	
	/**
	 * Returns the flag given to the constructor, which is true when the one-argument form was
	 * used.
	 */
	public boolean addToBackStack(){
		return mAddToBackStack;
	}

    @Override
    public String toString() {
        return "ShowFragmentEvent{" +
                "mFragment=" + mFragment +
                ", mBundle=" + mBundle +
                ", mAddToBackStack=" + mAddToBackStack +
                '}';
    }
}
