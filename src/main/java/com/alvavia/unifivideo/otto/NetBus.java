/*
 * Runs an Otto event bus on its own background thread. Post, register and unregister each wrap the
 * base call in a Runnable and queue it on that thread's Looper, so subscribers run there one call
 * at a time, in the order the calls were made. The constructor starts the thread and blocks until
 * its Looper exists, and stop ends the loop.
 */
package com.alvavia.unifivideo.otto;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Bus to be used for Network processing.
 */
public class NetBus extends Bus {
	
	private NetworkThread mNetworkThread;
	private final Handler mHandler;
	
	public NetBus() {
		// ThreadEnforcer.ANY skips Otto's thread check, since the base calls arrive from the
		// network thread rather than the main one.
		super(ThreadEnforcer.ANY);
		mNetworkThread = new NetworkThread();
		mNetworkThread.start();
		// getLooper waits until run has prepared the Looper, so the Handler never gets a null
		// Looper.
		mHandler = new Handler(mNetworkThread.getLooper());
	}
    
	public void stop(){
		// Quitting the Looper also drops any calls still queued.
		mNetworkThread.getLooper().quit();
		mNetworkThread.interrupt();
		mNetworkThread = null;		
	}
    @Override
    public void post(final Object event) {
    	mHandler.post(new Runnable() {
			
			@Override
			public void run() {
				NetBus.super.post(event);
			}
		});
    }
    
    @Override
    public void register(final Object register) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				NetBus.super.register(register);
			}
		});
    }
    
    @Override
    public void unregister(final Object unregister) {
    	mHandler.post(new Runnable() {
			@Override
			public void run() {
				NetBus.super.unregister(unregister);
			}
		});
    }
    
    class NetworkThread extends Thread {
    	Looper mLooper;
        @Override
        public void run() {
            Looper.prepare();
            synchronized (this) {
            	mLooper = Looper.myLooper();
                notifyAll();
            }
            Looper.loop();
        }
        
        // Blocks until the thread has prepared its looper.
        public Looper getLooper(){
        	synchronized (this) {
        		while(mLooper == null){	
	        		try {
						wait();
					} catch (InterruptedException e) {
					}
        		}
		   	}
        	return this.mLooper;
        }
    }

}
