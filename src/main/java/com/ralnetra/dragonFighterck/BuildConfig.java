package com.ralnetra.dragonFighterck;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
