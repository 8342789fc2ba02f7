package com.renrirex.limataxi.taxista;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
