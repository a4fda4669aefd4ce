package com.evdetor.quickyoutubesearch;

import static com.evdetor.quickyoutubesearch.AppStart.idle;
import static com.evdetor.quickyoutubesearch.AppStart.nextStarted;
import static com.evdetor.quickyoutubesearch.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

public class ChannelScreenTest extends ScreenTest {

    @Test
    public void aCategoryShowsItsChannelsWithMoreOnScrollUntilTheLastPage() {
        GridView channels = grid(R.id.channel_grid);
        assertEquals(Arrays.asList("Daily Cooking", "Garden Tips", "Knitting Corner"), titles(channels));

        ((Spinner) main.findViewById(R.id.spinner)).setSelection(1, false);
        idle();
        waitFor(() -> channels.getCount() == 40);
        scrollToEnd(channels);
        assertEquals(43, channels.getCount());
        scrollToEnd(channels);
        assertEquals(43, channels.getCount());
    }

    @Test
    public void aChannelOpensItsVideosNewestFirstWithMoreOnScrollAndBackReturns() {
        ViewFlipper flipper = main.findViewById(R.id.video_flipper);
        tap(grid(R.id.channel_grid), 0);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("Daily Cooking", ((TextView) main.findViewById(R.id.channel_title)).getText().toString());

        GridView videos = grid(R.id.video_grid);
        waitFor(() -> videos.getCount() == 40);
        assertEquals("Cooking lesson 1", titles(videos).get(0));
        assertEquals("Cooking lesson 40", titles(videos).get(39));
        scrollToEnd(videos);
        assertEquals(44, videos.getCount());

        main.findViewById(R.id.channel_back).performClick();
        assertEquals(0, flipper.getDisplayedChild());
    }

    @Test
    public void aChannelWithNoUploadsAsksToOpenTheMobileSite() {
        tap(grid(R.id.channel_grid), 2);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.alert_title),
                ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("https://m.youtube.com/channel/UCknit", nextStarted(main).getDataString());
    }

    @Test
    public void aVideoPlaysOnTapAndItsMenuOffersFavoritesOnlyWhenNotSaved() {
        PreferenceHelper.putStringPref(main, main.getString(R.string.pref_open_key_favorites), "b|a");
        tap(grid(R.id.channel_grid), 0);
        GridView videos = grid(R.id.video_grid);
        waitFor(() -> videos.getCount() > 0);

        tap(videos, 0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        assertEquals(Arrays.asList("Play", "Play External", "Add to Favorites", "Share..."), longPress(videos, 0));
        choose("Add to Favorites");
        assertEquals("cook0001|b|a", PreferenceHelper.getStringPref(main, main.getString(R.string.pref_open_key_favorites), ""));
        assertFalse(longPress(videos, 0).contains("Add to Favorites"));

        choose("Play External");
        assertEquals("http://m.youtube.com/watch?v=cook0001", nextStarted(main).getDataString());
        longPress(videos, 0);
        choose("Share...");
        Intent shared = nextStarted(main).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Cooking lesson 1\n\nhttp://www.youtube.com/watch?v=cook0001"));
    }
}
