package com.milaren.android;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
