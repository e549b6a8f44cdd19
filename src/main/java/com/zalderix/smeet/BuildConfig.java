package com.zalderix.smeet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
