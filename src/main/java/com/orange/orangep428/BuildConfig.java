package com.orange.orangep428;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
