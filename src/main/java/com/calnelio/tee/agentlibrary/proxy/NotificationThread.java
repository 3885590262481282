package com.calnelio.tee.agentlibrary.proxy;

import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.TeeServiceConfig;

/**
 * Runs one enrollment off the caller's thread.
 */
public class NotificationThread extends Thread {
    public final AgentService service;
    public final Notification notification;
    public final TeeServiceConfig request;

    /**
     * Creates a notification thread and sets the variables.
     */
    public NotificationThread(AgentService service, Notification notification, TeeServiceConfig request) {
        this.service = service;
        this.notification = notification;
        this.request = request;
    }

    /**
     * Overrides the run method and processes the given notification.
     */
    @Override
    public void run() {
        try {
            AgentService.enroll(service, notification, request);

        } catch (TeeException e) {
            // A failure is only printed, and the thread that called start never sees it.
            e.printStackTrace();
        }
    }
}
