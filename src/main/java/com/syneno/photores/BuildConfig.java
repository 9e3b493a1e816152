package com.syneno.photores;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
