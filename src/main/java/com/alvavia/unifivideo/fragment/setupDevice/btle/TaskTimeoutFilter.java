/*
 * SweetBlue calls onEvent for each BLE task to ask how long to wait, and the switch maps the task
 * type to a number of seconds.
 */
package com.alvavia.unifivideo.fragment.setupDevice.btle;

import com.idevicesinc.sweetblue.BleNodeConfig;
import com.idevicesinc.sweetblue.utils.Interval;

/**
 * Picks the timeout (in seconds) for each BLE task: longer for writes, connects and crash resolution,
 * a default value for everything else.
 */
@SuppressWarnings("ALL")
class TaskTimeoutFilter implements BleNodeConfig.TaskTimeoutRequestFilter {

    /**
     * All values are seconds; for example, a write gets 30 s, which is 2.4 times the 12.5 s
     * default.
     */
    static final double DEFAULT_TASK_TIMEOUT = 12.5;
    static final double DEFAULT_CRASH_RESOLVER_TIMEOUT = 50.0;
    static final double WRITE_TIMEOUT = 30.0;
    static final double CONNECT_TIMEOUT = 15.0;

    /**
     * Built once and reused for every unlisted task; it repeats 12.5 instead of reading
     * DEFAULT_TASK_TIMEOUT, so changing that constant alone leaves this default as it is.
     */
    private static final Please DEFAULT_RETURN_VALUE = Please.setTimeoutFor(Interval.secs(12.5));

    @Override public Please onEvent(TaskTimeoutRequestEvent e) {
        switch (e.task()) {
            case WRITE:
                return Please.setTimeoutFor(Interval.secs(WRITE_TIMEOUT));
            case CONNECT:
                return Please.setTimeoutFor(Interval.secs(CONNECT_TIMEOUT));
            case RESOLVE_CRASHES:
                return Please.setTimeoutFor(Interval.secs(DEFAULT_CRASH_RESOLVER_TIMEOUT));
            default:
                return DEFAULT_RETURN_VALUE;
        }
    }

}
