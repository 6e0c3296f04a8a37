/*
 * Keeps a set of the live RalnevanSession objects. register adds a session and unregister removes
 * it, and each call logs the package name of the application context stored at construction.
 */
package com.ralnevan.android.shellappsdk.session;

import android.content.Context;

import com.ralnevan.android.shellappsdk.util.AppLog;

import java.util.HashSet;
import java.util.Set;

/**
 * Keeps track of the sessions that are live in this application.
 */
public class SessionMonitor {
    private final Context context;
    private final Set<RalnevanSession> sessions = new HashSet<RalnevanSession>();

    public SessionMonitor(Context context) {
        // The application context is kept instead of the caller's, so an Activity passed in is not
        // held here.
        this.context = context.getApplicationContext();
    }

    public void register(RalnevanSession session) {
        // Registering the same session twice keeps one entry, so a single unregister removes it.
        sessions.add(session);
        AppLog.verbose("SessionMonitor", "registered session in " + context.getPackageName());
    }

    public void unregister(RalnevanSession session) {
        sessions.remove(session);
        AppLog.verbose("SessionMonitor", "unregistered session in " + context.getPackageName());
    }
}
