package com.beldalin.livewallpaper.asteroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
