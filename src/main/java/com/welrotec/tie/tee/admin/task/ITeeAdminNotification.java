/*
 * Extends the library Notification callbacks with a task-finished callback carrying one of three
 * results.
 */
package com.welrotec.tie.tee.admin.task;

import com.calnelio.tee.agentlibrary.proxy.Notification;

public interface ITeeAdminNotification extends Notification {

    enum TaskResult {NOT_RUN, RUN_SUCCESS, RUN_FAILED}

    void onTaskFinished(TaskResult result);
}
