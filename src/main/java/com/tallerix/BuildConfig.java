package com.tallerix;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
