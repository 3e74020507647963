package com.hq.alarmforedc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
