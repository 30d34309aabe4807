package com.caict.speed.api;

/**
 * Receives the SDK's reports as JSON text, on the main looper.
 */
public interface SpeedTaskListener {

    /** A task's final result, or the init and network_change reports. */
    void report_result(String json);

    /** A sample or progress report while a task runs. */
    void report_qos(String json);
}
