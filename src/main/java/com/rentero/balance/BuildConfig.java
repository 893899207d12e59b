package com.rentero.balance;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
