package com.dorvofen.praisecrosspromotions;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
