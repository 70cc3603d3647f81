/*
 * Stand-in for Google Play's in-app update service (play-core), which no registry here serves.
 */
package com.google.android.play.core.install.model;

public class AppUpdateType {
    public static final int FLEXIBLE = 0;
    public static final int IMMEDIATE = 1;
}
