/*
 * Carries the task id given to the constructor.
 */
package com.melvarex.events;

public class WorkerEvent {

    private final String taskId;

    public WorkerEvent(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
