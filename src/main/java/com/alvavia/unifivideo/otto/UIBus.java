/*
 * Makes every post, register and unregister reach the Otto base class on the main thread. A call
 * already on the main thread goes straight through, while a call from another thread is queued on
 * a Handler bound to the main Looper and runs later. Queued calls finish after the caller returns,
 * so a background register followed by a main-thread post may run in the reverse order.
 */
package com.alvavia.unifivideo.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Everything UI related goes on this bus.
 * Calls from other threads are forwarded to the main thread.
 */
public class UIBus extends Bus {

    private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());

    public UIBus() {
        // ThreadEnforcer.MAIN makes Otto reject calls made off the main thread, and the forwarding
        // below keeps every base call on it.
        super(ThreadEnforcer.MAIN);
    }
    
    public UIBus(ThreadEnforcer enforcer) {
        super(enforcer);   
    };
    
    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    UIBus.super.post(event);
                }
            });
        }
    }
    
    @Override
    public void register(final Object register) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
        	try{
        		super.register(register);
        	} catch(IllegalArgumentException e){
        		// Registration errors are logged and ignored
        		e.printStackTrace();
        	}
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                	try{
                		UIBus.super.register(register);
                	}catch (IllegalArgumentException e){
                		// Registration errors are logged and ignored
                		e.printStackTrace();
                	}
                }
            });
        }
    }
    
    @Override
    public void unregister(final Object unregister) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Unlike register, an IllegalArgumentException from unregister is not caught here.
            super.unregister(unregister);
        } else {
            mMainThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    UIBus.super.unregister(unregister);
                }
            });
        }
    }
}
