package com.selrino.babycosh;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
