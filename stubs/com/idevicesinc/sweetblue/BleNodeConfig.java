// Stand-in for SweetBlue (com.idevicesinc.sweetblue.BleNodeConfig), which is not served: the
// settings shared by the manager and its devices; here only the task timeout filter, which a
// BleDevice asks for the time each connect, discovery, notification toggle or write may take.
package com.idevicesinc.sweetblue;

import com.idevicesinc.sweetblue.utils.Interval;

public class BleNodeConfig {

    public interface TaskTimeoutRequestFilter {

        class TaskTimeoutRequestEvent {
            private final BleTask mTask;

            TaskTimeoutRequestEvent(BleTask task) {
                mTask = task;
            }

            public BleTask task() {
                return mTask;
            }
        }

        class Please {
            private final Interval mTimeout;

            private Please(Interval timeout) {
                mTimeout = timeout;
            }

            public static Please setTimeoutFor(Interval timeout) {
                return new Please(timeout);
            }

            Interval timeout() {
                return mTimeout;
            }
        }

        Please onEvent(TaskTimeoutRequestEvent e);
    }

    /**
     * Null: tasks may take as long as they take.
     */
    public TaskTimeoutRequestFilter taskTimeoutRequestFilter;

    /**
     * The time the filter allows for the task in ms, or -1 for no limit.
     */
    long timeoutMillis(BleTask task) {
        if (taskTimeoutRequestFilter == null) {
            return -1;
        }
        TaskTimeoutRequestFilter.Please please = taskTimeoutRequestFilter.onEvent(new TaskTimeoutRequestFilter.TaskTimeoutRequestEvent(task));
        return please == null || please.timeout() == null ? -1 : please.timeout().millis();
    }
}
