package com.zalvero.apache;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
