/*
 * Stand-in for Google Play's in-app update service (play-core), which no registry here serves.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
