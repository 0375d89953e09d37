package com.norsato.tcm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
