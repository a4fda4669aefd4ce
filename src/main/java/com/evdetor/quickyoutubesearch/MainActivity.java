/*
 * Builds the shared image options, wires the four toolbar buttons and switches among four
 * fragments kept in one container. Each button calls showScreen, which hides every other added
 * fragment in one transaction and either shows its target or adds it the first time. The progress
 * icon is turned on there and turned off again by the screens through hideProgress. The channel
 * screen is the first one shown.
 */
package com.evdetor.quickyoutubesearch;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.evdetor.quickyoutubesearch.fragments.FavoritesFragment;
import com.evdetor.quickyoutubesearch.fragments.SearchFragment;
import com.evdetor.quickyoutubesearch.fragments.SearchFragment2;
import com.evdetor.quickyoutubesearch.fragments.TrendingFragment;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Holds the four screens and shows one at a time. The others stay added but hidden, so a hidden
 * screen keeps its results and answers no context menu.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * The screens' adapters read this through the activity, so it is built before the first screen
     * is added.
     */
    public DisplayImageOptions imageOptions;
    private View progress;

    /**
     * Each screen is created once with the activity, so a toolbar button always brings back the
     * same instance and its results.
     */
    private final SearchFragment2 searchScreen = new SearchFragment2();
    private final TrendingFragment popularScreen = new TrendingFragment();
    private final SearchFragment channelScreen = new SearchFragment();
    private final FavoritesFragment favoritesScreen = new FavoritesFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.placeholder)
                .showImageForEmptyUri(R.drawable.placeholder)
                .showImageOnFail(R.drawable.placeholder)
                .cacheInMemory(true)
                .build();
        progress = findViewById(R.id.progressIcon);
        bindScreen(R.id.toolbarSearchBtn, searchScreen);
        bindScreen(R.id.toolbarTopChartsBtn, popularScreen);
        bindScreen(R.id.toolbarCategoryBtn, channelScreen);
        bindScreen(R.id.toolbarFavoritesBtn, favoritesScreen);
        showScreen(channelScreen);
    }

    private void bindScreen(int buttonId, final Fragment screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showScreen(screen);
            }
        });
    }

    private void showScreen(Fragment screen) {
        FragmentManager fragments = getSupportFragmentManager();
        FragmentTransaction transaction = fragments.beginTransaction();
        // getFragments lists only fragments already added, so a screen not yet added is neither
        // hidden nor shown here.
        for (Fragment shown : fragments.getFragments()) {
            if (shown != screen) {
                transaction.hide(shown);
            }
        }
        if (screen.isAdded()) {
            transaction.show(screen);
            // isHidden is read before the commit, so it still tells whether favorites was hidden
            // until now; tapping its button while it is already shown does not reload it.
            if (screen == favoritesScreen && screen.isHidden()) {
                // Favorites added on another screen since it was last shown are fetched here.
                showProgress();
                favoritesScreen.reloadFavorites();
            }
        } else {
            // A newly added screen turns the progress icon on, and it stays on until that screen
            // calls hideProgress.
            showProgress();
            transaction.add(R.id.fragmentContainer, screen);
        }
        // commit schedules the transaction on the main thread rather than running it at once.
        transaction.commit();
    }

    public void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progress.setVisibility(View.GONE);
    }
}
