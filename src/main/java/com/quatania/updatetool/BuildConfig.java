package com.quatania.updatetool;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
