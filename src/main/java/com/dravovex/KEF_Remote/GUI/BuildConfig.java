package com.dravovex.KEF_Remote.GUI;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
