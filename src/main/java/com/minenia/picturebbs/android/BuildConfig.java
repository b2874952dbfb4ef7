package com.minenia.picturebbs.android;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
