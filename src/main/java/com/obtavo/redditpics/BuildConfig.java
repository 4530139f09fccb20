package com.obtavo.redditpics;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
