/*
 * Runs work on a dedicated background looper thread and picks a handler for delivering results.
 * The factory starts a HandlerThread and wraps its looper in the networking handler.
 * executeOnNetworkThread posts there. getCurrentHandler gives a handler bound to the caller's
 * looper, so replies return to the requesting thread.
 */
package com.alvavia.ssolib;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class TaskExecutioner {

	public final static String LOG_TAG = TaskExecutioner.class.getName();

	protected Handler mNetworkingHandler;

	public static TaskExecutioner generateNetworkingExecutioner() {
		// start must come before getLooper, which returns null for a thread that has not been
		// started.
		HandlerThread networkingHandlerThread = new HandlerThread("NETWORKING THREAD");
		networkingHandlerThread.start();
		Looper looper = networkingHandlerThread.getLooper();
		Handler networkingHandler = new Handler(looper);
		return new TaskExecutioner(networkingHandler);
	}

	public TaskExecutioner(Handler networkingHandler) {
		mNetworkingHandler = networkingHandler;
	}

	public Handler getNetworkingHandler() {
		return mNetworkingHandler;
	}

	/**
	 * Execute the Code on the NetworkingHandler thread.
	 *
	 * @param runnable Code to execute
	 */
	public void executeOnNetworkThread(final Runnable runnable) {
		execute(runnable, mNetworkingHandler);
	}

	public void execute(final Runnable runnable, final Handler handler) {
		handler.post(runnable);
	}

	public Handler getCurrentHandler() {
		// A thread without a looper cannot receive posts, so results fall back to the networking
		// thread.
		if (Looper.myLooper() == null) {
			return mNetworkingHandler;
		} else {
			return new Handler(Looper.myLooper());
		}
	}

}
