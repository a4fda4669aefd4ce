/*
 * Stand-in for the YouTube Android Player API, which no registry serves. It has only what the app
 * calls: SERVICE_MISSING, whose dialog says that the YouTube service is missing.
 */
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SERVICE_MISSING("The YouTube service is missing on this device. Install the YouTube app to play videos here.");

    private final String message;

    YouTubeInitializationResult(String message) {
        this.message = message;
    }

    public Dialog getErrorDialog(Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
