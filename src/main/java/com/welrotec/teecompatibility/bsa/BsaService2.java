/*
 * Starts a bootstrap run in the background and relays its progress to the caller on the main
 * thread. getInstance returns one shared BsaService2; startBootstrap creates the shared BsaService
 * session on first use, builds an Endpoint from the connection info, wraps the caller's
 * Notification in a ProgressHandler and runs the session on a new thread. The session reports
 * through the ProgressHandler, which turns each call into a Message for the main looper, where the
 * caller's Notification is invoked. dispatchTimeout asks an existing session to stop after a
 * delay.
 */
package com.welrotec.teecompatibility.bsa;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.DebugConfig;
import com.calnelio.tee.agentlibrary.proxy.ConnectionInfo;
import com.calnelio.tee.agentlibrary.proxy.Notification;
import com.calnelio.tee.agentlibrary.proxy.ProgressState;

public final class BsaService2 {
    public static final String LOG_TAG = "BootstrapAgent";

    public transient BsaService session;
    public static BsaService2 instance;

    public static synchronized BsaService2 getInstance() {
        if (instance == null) {
            instance = new BsaService2();
        }

        return instance;
    }

    public static BsaService getSession(final BsaService2 service) {
        return service.session;
    }

    public void startBootstrap(final Notification notification, final ConnectionInfo connectionInfo) {
        // Synchronized lazy creation, so concurrent calls share one session and later runs reuse
        // it.
        initSession();

        final Endpoint endpoint = createEndpoint(connectionInfo);
        final ProgressHandler handler = new ProgressHandler(notification);
        // Each call starts a new thread, and the session is read inside run rather than captured.
        new Thread(new Runnable() {
            public void run() {
                getSession(BsaService2.this).startSession(handler, endpoint);
            }
        }).start();
    }

    /**
     * Does nothing before the first startBootstrap, since session is still null then.
     */
    public void dispatchTimeout(long timeout) {
        if (session != null) {
            session.scheduleSessionStop(timeout);
        }
    }

    private synchronized void initSession() {
        if (session == null) {
            session = new BsaService(AndroidContextResolver.getContext());
        }
    }

    private Endpoint createEndpoint(ConnectionInfo connectionInfo) {
        // The token becomes the endpoint's first URI and the port value is passed as the
        // endpoint's timeout.
        return new Endpoint(connectionInfo.getToken(), connectionInfo.getPort());
    }

    /**
     * Forwards notifications to the delegate on the main thread.
     */
    public class ProgressHandler implements Handler.Callback, com.calnelio.tee.agentlibrary.proxy.Notification {

        public static final String LOG_TAG = "InternalNotification";

        public static final int MSG_END = 101;
        public static final int MSG_PROGRESS = 102;

        /**
         * Bound to the main looper, so handleMessage and therefore the delegate run on the main
         * thread whichever thread calls notifyEnd or notifyProgress.
         */
        public final transient Handler handler
                = new Handler(AndroidContextResolver.getContext().getMainLooper(), this);

        public final transient Notification delegate;

        public ProgressHandler(Notification notification) {
            delegate = notification;
        }

        @Override
        public boolean handleMessage(Message msg) {
            if (DebugConfig.debugEnabled) {
                Log.d(LOG_TAG, new StringBuilder().append("Handling message:")
                        .append(msg.what).append(" Thread:")
                        .append(Thread.currentThread().getName()).toString());
            }

            if (msg.what == MSG_END) {
                int resultCode = msg.arg1;
                Log.d(LOG_TAG, new StringBuilder().append("Return code:")
                        .append(msg.arg1).toString());                
                delegate.notifyEnd(resultCode);

            } else {
                if (DebugConfig.debugEnabled) {
                    Log.d(LOG_TAG, new StringBuilder().append("Progress:")
                            .append(msg.obj).toString());
                }
                // Reached for every message code other than MSG_END; obj must be a ProgressState
                // or the cast throws ClassCastException.
                ProgressState progress = (ProgressState) msg.obj;
                delegate.notifyProgress(progress);
            }
            // Returning true tells the Handler the message is fully handled.
            return true;
        }

        @Override
        public void notifyEnd(int resultCode) {
            if (DebugConfig.debugEnabled) {
                Log.d(LOG_TAG, "Received notifyEnd: " + resultCode);
            }
            Message msg = new Message();
            msg.what = MSG_END;
            msg.arg1 = resultCode;
            // Queued rather than run inline, so the caller returns before the delegate sees the
            // result; messages from one thread keep their send order on this handler.
            this.handler.sendMessage(msg);
        }

        @Override
        public void notifyProgress(ProgressState state) {
            if (DebugConfig.debugEnabled) {
                Log.d(LOG_TAG, "Received notifyProgress: " + state);
            }
            Message msg = new Message();
            msg.what = MSG_PROGRESS;
            msg.obj = state;
            this.handler.sendMessage(msg);
        }
    }
}
