/*
 * Queues Runnables in FIFO order and hands them one at a time to a wrapped ExecutorService, by
 * default a single-thread executor. execute adds a task and starts it only when no task is marked
 * active. scheduleNext polls the next task, so later tasks start only when scheduleNext is called
 * again.
 */
package com.alvavia.unifivideo.util;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialExecutor implements Executor {

    final private Deque<Runnable> tasks;
    final private ExecutorService executor;
    private Runnable active;
    private boolean isShutdown;

    public SerialExecutor() {
        this.tasks = new ArrayDeque<Runnable>();
        this.executor = Executors.newSingleThreadExecutor();
    }

    public SerialExecutor(ExecutorService executor) {
        this.tasks = new ArrayDeque<Runnable>();
        this.executor = executor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.offer(r);
        if (active == null) {
            scheduleNext();
        }
    }

    public synchronized void shutdown() {
        isShutdown = true;
        executor.shutdown();
    }

    public boolean isShutdown() {
        return isShutdown;
    }

    public int numberOfTasks() {
        return tasks.size();
    }

    public synchronized void reset() {
        tasks.clear();
    }

    public synchronized void scheduleNext() {
        if (isShutdown)
            return;

        // Once the queue is empty, active becomes null, which lets the next execute call start its
        // task immediately.
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
