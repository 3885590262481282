package com.calnelio.tee.agentlibrary.proxy;

import com.calnelio.tee.agentlibrary.AndroidContextResolver;
import com.calnelio.tee.agentlibrary.TeeException;
import com.calnelio.tee.agentlibrary.TeeServiceConfig;
import com.calnelio.trustonictee.agentlibrary.proxy.SppaTsmService;

/**
 * This class acts as a proxy to communicate with the SMP to register the required
 * keys based on token pushed to the agent by the token server.
 */
public final class AgentService extends SppaTsmService {
	
	public static final String TAG = "jDIZ";
	
    /**
     * Shared instance. The constructor runs processSession, so that happens once, when releaseLock
     * first creates the instance.
     */
    public static AgentService instance;

    /**
     * Constructor creates the enroll service object responsible to preform tasks.
     */
    public AgentService() {
        super(AndroidContextResolver.getContext());
        // Runs during construction, before releaseLock stores the reference in instance.
        super.processSession();
    }

    /**
     * Singleton access.
     *
     * @return this instance of the enroll service
     */
    public static synchronized AgentService releaseLock() {
        if (instance == null) {
            instance = new AgentService();
        }
        return instance;
    }

    /**
     * Runs the inherited enrollment on behalf of {@link NotificationThread}.
     */
    static void enroll(AgentService service, Notification notification, TeeServiceConfig request) throws TeeException {
        service.performEnrollment(notification, request);
    }

    /**
     * Starts the enrollment for the given notification on a separate thread.
     */
    public void provision(Notification notification, ConnectionInfo request) {
        // The request is converted on the calling thread, so a null ConnectionInfo throws here
        // rather than inside the new thread.
        NotificationThread thread = new NotificationThread(this, notification, this.toRequest(request));
        thread.start();
    }

    /**
     * Delegates to the inherited stop scheduling.
     */
    @Override
    public void scheduleStop(long i) {
        // Overridden only to delegate, so the interval is passed through unchanged.
        super.scheduleStop(i);
    }

    /**
     * Builds the service configuration from the connection info.
     */
    private TeeServiceConfig toRequest(ConnectionInfo request) {
        return new TeeServiceConfig(request.getHost(),request.getToken(),request.getPort());
    }
}
