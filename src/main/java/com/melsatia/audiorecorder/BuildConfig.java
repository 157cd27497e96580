package com.melsatia.audiorecorder;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
