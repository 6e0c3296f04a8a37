package com.ralnevan.android.shellappsdk.api;

/**
 * The event that launched the App, handed to {@link AdEventReporter#sendLaunchEvent}.
 * The launch request is built from the session and context, so it carries no data of its own.
 */
public class LaunchEvent {
}
