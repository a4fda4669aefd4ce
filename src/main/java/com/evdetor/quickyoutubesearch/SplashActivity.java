package com.evdetor.quickyoutubesearch;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.evdetor.quickyoutubesearch.search.ChannelSearchTask;

import java.util.Locale;

/**
 * Loads the video categories for the device's region, then opens the main screen. It waits for
 * the categories at most SPLASH_WAIT_MS, so that a failed lookup still goes on.
 */
public class SplashActivity extends AppCompatActivity {
    private static final long STEP_MS = 200;
    private static final long SPLASH_WAIT_MS = 8000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private long waited = 0;

    private final Runnable openMain = new Runnable() {
        @Override
        public void run() {
            if (AppInitializer.categoryIds == null && waited < SPLASH_WAIT_MS) {
                waited += STEP_MS;
                handler.postDelayed(this, STEP_MS);
                return;
            }
            startActivity(new Intent(SplashActivity.this, MainActivity.class));
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new ChannelSearchTask(null).loadCategories(Locale.getDefault().getCountry());
        handler.postDelayed(openMain, STEP_MS);
    }
}
