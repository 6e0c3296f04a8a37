/*
 * Holds process-wide session state in a lazily created singleton. The state includes tokens,
 * session state, a pending payload, the tracking cookie, the user agent, the GCM sender ID and a
 * request sequence counter. Construction creates an EventTracker and a SessionMonitor and
 * registers the session with the monitor; dispose removes that registration. The lifecycle
 * listener hears onInitialize once and onLoad on every load call. The tracking listener is told
 * when a new non-null cookie is set, or when one already exists as the listener is attached.
 */
package com.ralnevan.android.shellappsdk.session;

import android.content.Context;

import com.ralnevan.android.shellappsdk.ServerConfig;
import com.ralnevan.android.shellappsdk.UserAgentConfig;
import com.ralnevan.android.shellappsdk.util.AppLog;

public class RalnevanSession {
    private static RalnevanSession instance = null;
    private ServerConfig store = new ServerConfig();
    private EventTracker tracker;

    private SessionMonitor monitor;
    private String userAgent;
    private String sessionState;
    private String pendingPayload;
    private String accessToken;
    private String refreshToken;
    private String trackingCookie;
    private long sequence;
    private String gcmSenderId;
    private boolean initialized;
    private LifecycleEventListener lifecycleListener;
    private TrackingEventListener trackingListener;

    private RalnevanSession(Context context) {
        super();
        pendingPayload = null;
        sessionState = null;
        sequence = 0;
        tracker = new EventTracker();
        monitor = new SessionMonitor(context);
        monitor.register(this);
    }

    /**
     * Synchronized so concurrent first calls create a single instance. The context passed on later
     * calls is ignored.
     */
    public static synchronized RalnevanSession getInstance(Context context) {
        if (instance == null) {
            instance = new RalnevanSession(context);
        }

        return instance;
    }

    /**
     * The instance stays in the static field afterwards, so getInstance keeps returning this
     * unregistered session.
     */
    public void dispose() {
        monitor.unregister(this);
    }

    public void setPendingPayload(String pendingPayload) {
        this.pendingPayload = pendingPayload;
    }

    public ServerConfig getStore() {
        return store;
    }

    public void setSessionState(String sessionState) {
        this.sessionState = sessionState;
    }

    public EventTracker getTracker() {
        return tracker;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void clearPendingPayload() {
        this.pendingPayload = null;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public String getPendingPayload() {
        return pendingPayload;
    }

    public void setUserAgent(String userAgent) {
        // Validation runs before the assignment, so if it throws, the previous user agent is kept.
        UserAgentConfig.getInstance().validateUserAgent(userAgent);
        this.userAgent = userAgent;
    }

    public void clearSessionState() {
        sessionState = null;
    }

    public void setGcmSenderId(String gcmSenderId) {
        this.gcmSenderId = gcmSenderId;
    }

    public String getSessionState() {
        return sessionState;
    }

    public void setTrackingCookie(String cookie) {
        String oldCookie = this.trackingCookie;
        this.trackingCookie = cookie;
        // Notifies only when the cookie changes to a non-null value: null to "a" fires, "a" to "a"
        // does not, and "a" to null does not.
        if (cookie != null && !cookie.equals(oldCookie) && (trackingListener != null)) {
            trackingListener.onTrackingCookieEstablished();
        }
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /**
     * Pre-increments, so the first call returns "1", then "2", counting from 0 per instance.
     */
    public String nextSequence() {
        sequence = sequence + 1;
        return String.valueOf(sequence);
    }

    public String getUserAgent() {
        // Only logs; callers still receive null.
        if (userAgent == null) {
            AppLog.error("RalnevanSession", "User-Agent is not set!");
        }
        return userAgent;
    }

    public String getGcmSenderId() {
        return gcmSenderId;
    }

    public String getTrackingCookie() {
        return trackingCookie;
    }

    public void load() {
        if (!initialized) {
            // Set before the callback, so onInitialize can fire at most once. A listener attached
            // after the first load never receives it.
            initialized = true;
            if (lifecycleListener != null) {
                lifecycleListener.onInitialize();
            }
        }
        if (lifecycleListener != null) {
            lifecycleListener.onLoad();
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setLifecycleEventListener(LifecycleEventListener l) {
        lifecycleListener = l;
    }

    public void setTrackingEventListener(TrackingEventListener l) {
        trackingListener = l;
        // A listener attached after the cookie was set is notified immediately, so it does not
        // miss the event.
        if (trackingCookie != null && trackingListener != null) {
            trackingListener.onTrackingCookieEstablished();
        }
    }
}
