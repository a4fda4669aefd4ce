/*
 * Opens a tapped result in the YouTube standalone player when an app on the device can handle its
 * intent, and otherwise shows the player library's service-missing dialog.
 */
package com.evdetor.quickyoutubesearch.fragments;

import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.fragment.app.Fragment;

import com.evdetor.quickyoutubesearch.SearchResult;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.List;

/**
 * Plays a video as SearchFragment and FavoritesFragment do, for the query and popular screens.
 */
class VideoPlayer {

    static void playInApp(Fragment fragment, SearchResult result) {
        // getItem returns null for a position outside the list, and a tap there does nothing.
        if (result != null) {
            // The arguments start playback at 0 ms, turn autoplay on and turn lightbox mode off.
            Intent intent = YouTubeStandalonePlayer.createVideoIntent(fragment.getActivity(),
                    "YOUR_YOUTUBE_API_KEY", result.videoId, 0, true, false);
            List<ResolveInfo> resolveInfo =
                    fragment.getContext().getPackageManager().queryIntentActivities(intent, 0);
            // With no matching activity, startActivityForResult would throw, so the dialog is
            // shown instead.
            if (resolveInfo != null && !resolveInfo.isEmpty()) {
                fragment.startActivityForResult(intent, 1);
            } else {
                YouTubeInitializationResult.SERVICE_MISSING
                        .getErrorDialog(fragment.getActivity(), 2)
                        .show();
            }
        }
    }
}
