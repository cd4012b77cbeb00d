package com.android.changting;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
