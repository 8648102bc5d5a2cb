package com.crashlytics.android;

/**
 * Stand-in for the crash-reporting service's kit, handed to Fabric.with: it does nothing.
 */
public class Crashlytics {
}
