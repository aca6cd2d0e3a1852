package com.gallanex.viacall;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
