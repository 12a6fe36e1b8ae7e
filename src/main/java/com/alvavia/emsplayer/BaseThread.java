package com.alvavia.emsplayer;

import java.io.IOException;

import timber.log.Timber;

/**
 * Runs worker() on its own thread. _exit is the stop flag that worker polls through mustExit(). At
 * most one thread exists per instance while _thread is set.
 */
public abstract class BaseThread {
    private boolean _exit = false;
    private Thread _thread = null;
    private String _name = "";

    /**
     * Waits up to one second for the given thread to finish
     *
     * @param thread thread to wait for, may be null
     */
    private static void WaitForThread(Thread thread) {
        if (thread == null)
            return;
        if (thread.isAlive()) {
            try {
                // The wait is capped at one second, so stopThread returns even if worker ignores
                // both the flag and the interrupt.
                thread.join(1000);
            } catch (java.lang.InterruptedException e) {
                Timber.i("%s thread interrupted", thread.getName());
            }
        }
    }

    /**
     * Stops the thread if running, and sets the state to stopped
     */
    public void stopThread() {
        Thread thread;
        synchronized (this) {
            // The flag is set under the lock and followed by notifyAll, so a worker waiting on
            // this object wakes and sees it.
            _exit = true;
            thread = _thread;
            if (thread != null) {
                thread.interrupt();
            }
            notifyAll();
        }

        if (thread != null && thread.isAlive()) {
            Timber.d("waiting for thread " + _name);
            WaitForThread(thread);
            Timber.d("finished waiting for thread " + _name);
        }

        // Clearing both fields lets startThread create a fresh thread afterwards, once the old one
        // has ended.
        if (thread == null || !thread.isAlive()) {
            _thread = null;
            _exit = false;
        }
    }

    /**
     * Starts the thread, unless it already exists
     */
    public void startThread(String name) {
        _name = name;

        Thread old = _thread;
        if (old != null && _exit && !old.isAlive()) {
            // A thread that outlived stopThread's wait has ended since; clear what stopThread left.
            _thread = null;
            _exit = false;
        }

        if (_thread != null) {
            Timber.e(String.format("Cannot start thread %s, because it already exists.", _name));
            return;
        }

        _thread = new Thread() {
            @Override
            public void run() {
                synchronized (this) {
                    Thread.currentThread().setName(_name);
                }
                try {
                    worker();
                } catch (Exception e) {
                    Timber.w(e, "error in worker.");
                    // Clearing _thread after a worker exception lets startThread start a new one.
                    _thread = null;
                }
            }
        };

        _thread.start();
    }

    /**
     * Called in worker, returning true if thread must exit
     *
     * @return True if thread must exit
     */
    public boolean mustExit() {
        synchronized (this) {
            return _exit;
        }
    }

    /**
     * Gets whether the thread is currently running
     */
    public boolean isAlive() {
        Thread thread = _thread;
        if (thread != null) 
            return thread.isAlive();
        else 
            return false;
    }

    /**
     * Worker is the method called as thread starts
     */
    protected abstract void worker() throws IOException;
}
