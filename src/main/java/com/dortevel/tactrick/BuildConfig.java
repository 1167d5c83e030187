package com.dortevel.tactrick;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
