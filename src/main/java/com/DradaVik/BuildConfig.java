package com.DradaVik;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
