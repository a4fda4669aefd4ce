/*
 * Decides at startup whether to ask for ad-tracking consent, then hands off to SplashActivity.
 * onCreate starts a country lookup over the network. For a code in the EEA list, when Play
 * services are present, it checks the advertising-ID setting on a background task, then shows the
 * consent screen, shows a limited-tracking message or goes straight on. A code outside the list
 * saves consent as granted, while no network, a failed lookup or an unreadable answer leaves the
 * stored value untouched. The choice is kept as one boolean in private shared preferences, and the
 * views exist only after bindViews has set the layout, so that call must come before
 * showConsentDialog and showMessage.
 */
package com.evdetor.quickyoutubesearch;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * The activity sets no layout of its own until a consent screen or message is needed. launchSplash
 * is reached both from onCreate on the main thread and from OkHttp callback threads.
 */
public class GDPRActivity extends AppCompatActivity {
    /**
     * Matched by exact, case-sensitive equality through List.contains, so a code such as "de", or
     * "DE" with a trailing space, counts as outside the area.
     */
    private static final String[] EEA_COUNTRY_CODES = new String[]{
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE", "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "CH", "GB"
    };
    /**
     * These view fields stay null until bindViews runs.
     */
    private LinearLayout continueLayout;
    private TextView continueButton;
    private TextView messageText;
    private TextView policyText;
    /**
     * Index 1 is the page showMessage moves to; setDisplayedChild(1) in the limited-tracking
     * branch jumps there without the fade.
     */
    private ViewFlipper flipper;
    private TextView acceptButton;
    private TextView declineButton;

    /**
     * labelRes is 0 when the manifest label is a literal string rather than a resource, and
     * nonLocalizedLabel then holds it; otherwise the resource is resolved for the current locale.
     */
    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * A missing key reads as false, the same as an explicit decline, so callers first ask
     * hasSavedConsent to tell the two apart.
     */
    private boolean getStoredConsent(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("gdpr_consent_1.0.1", Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean("gdpr_result", false);
    }

    /**
     * Must run before showConsentDialog or showMessage, which use these fields; each branch that
     * shows a screen calls it first.
     */
    private void bindViews() {
        setContentView(R.layout.activity_gdpr);
        policyText = findViewById(R.id.consent_text);
        acceptButton = findViewById(R.id.consent_yes);
        declineButton = findViewById(R.id.consent_no);
        messageText = findViewById(R.id.message_text);
        continueLayout = findViewById(R.id.continueLayout);
        continueButton = findViewById(R.id.continue_button);
        flipper = findViewById(R.id.flipper);
    }

    /**
     * Only mobile and Wi-Fi are checked, mobile first. Any other transport, a null network entry
     * or an exception reads as offline, which sends the user on without a lookup.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo dataInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (dataInfo != null && dataInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiInfo != null) {
                if (wifiInfo.getState() == NetworkInfo.State.CONNECTED) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Any result but SUCCESS, such as an outdated or disabled install, returns false, and the
     * caller then goes to the saved-choice check without reading the advertising-ID setting.
     */
    private boolean isPlayServicesAvailable() {
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            int res = googleApiAvailability.isGooglePlayServicesAvailable(this);
            return res == ConnectionResult.SUCCESS;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Fills the consent page and wires its two buttons; it expects bindViews to have run and is
     * called on the main thread.
     */
    private void showConsentDialog() {
        String appName = getAppName(this);
        String text = getString(R.string.consent_text, appName);
        // The formatted consent_text must contain this phrase and the one searched for below; if
        // one is missing, indexOf returns -1 and setSpan throws for the negative start.
        int start = text.indexOf("Appodeal Policy");
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new URLSpan("https://www.appodeal.com/privacy-policy"), start, start + "Appodeal Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        start = text.indexOf("AppBrain Policy");
        spannableString.setSpan(new URLSpan("https://www.appbrain.com/info/help/privacy/sdk-privacy.html"), start, start + "AppBrain Policy".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // LinkMovementMethod makes the URLSpans respond to taps; without it the links render but
        // do nothing.
        policyText.setMovementMethod(LinkMovementMethod.getInstance());
        policyText.setText(spannableString);
        // Accepting stores true, then the thanks message offers the continue action that opens
        // SplashActivity.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveConsent(GDPRActivity.this, true);
                showMessage(getString(R.string.thanks), true);
            }
        });
        // The decline label is upper-cased and underlined across its full length so it reads as a
        // text link.
        text = getString(R.string.no_thx);
        text = text.toUpperCase();
        spannableString = new SpannableString(text);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        declineButton.setText(spannableString, TextView.BufferType.SPANNABLE);
        // Declining stores false; a later launch inside the area with tracking allowed reads that
        // false and shows this screen again rather than skipping it.
        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveConsent(GDPRActivity.this, false);
                showMessage(getString(R.string.thanks_noads), true);
            }
        });
        text = getString(R.string.continueTxt);
        text = text.toUpperCase();
        spannableString = new SpannableString(text);
        spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The flipper is made visible last, once texts and listeners are in place.
        flipper.setVisibility(View.VISIBLE);
    }

    /**
     * apply writes to disk asynchronously, but reads in this process see the new value at once
     * because the in-memory preferences are updated first.
     */
    private void saveConsent(Context context, boolean consent) {
        SharedPreferences.Editor editor = context.getSharedPreferences("gdpr_consent_1.0.1", Context.MODE_PRIVATE).edit();
        editor.putBoolean("gdpr_result", consent).apply();
    }

    // Looks up the country by IP; EEA users are asked for consent, others go straight on.
    private void checkGeoLocation() {
        // With no network the stored choice is left as it is and the user goes straight on.
        if (!isNetworkConnected()) {
            launchSplash();
            return;
        }
        try {
            // Two-second connect and read limits keep the wait short; a timeout lands in
            // onFailure, which moves to the second lookup service.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(2L, TimeUnit.SECONDS);
            builder.readTimeout(2L, TimeUnit.SECONDS);
            final OkHttpClient okHttpClient = builder.build();
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://www.geoplugin.net/json.gp");
            // enqueue runs both callbacks on an OkHttp worker thread, so later view work is moved
            // to the main thread through runOnUiThread or the task's onPostExecute.
            okHttpClient.newCall(requestBuilder.build()).enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    call.cancel();
                    try {
                        Request.Builder requestBuilder = new Request.Builder();
                        requestBuilder.url("https://ipapi.co/country/");
                        Request request = requestBuilder.build();
                        okHttpClient.newCall(request).enqueue(new Callback() {

                            @Override
                            public void onFailure(Call call, IOException e) {
                                call.cancel();
                                // Both lookups failed; nothing is saved and the user goes on.
                                launchSplash();
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {

                                if (response != null && response.isSuccessful()) {
                                    try {
                                        ResponseBody body = response.body();
                                        if (body != null) {
                                            // This service answers with the bare country code as
                                            // plain text. It is compared exactly as received. An
                                            // error status above goes on with nothing saved.
                                            String cc = body.string();
                                            if (cc != null && !cc.isEmpty()) {
                                                // For example, a body of "FR" is in the list and
                                                // leads to the consent checks, while "US" reaches
                                                // the else branch, which saves true.
                                                if (Arrays.asList(EEA_COUNTRY_CODES).contains(cc)) {
                                                    // Without Play services the advertising-ID setting
                                                    // cannot be read, so the else branch goes straight
                                                    // to the saved-choice check on the main thread.
                                                    if (isPlayServicesAvailable()) {
                                                        // The advertising ID is fetched in doInBackground,
                                                        // and the result arrives in onPostExecute on the
                                                        // main thread, so this callback may bind and change
                                                        // views directly.
                                                        AdIdLookupTask task = new AdIdLookupTask(new AdIdCallback() {
                                                            @Override
                                                            public void onAdIdResult(AdvertisingIdClient.Info info) {
                                                                bindViews();
                                                                // A null info means the lookup failed and is handled
                                                                // like limited tracking: the user sees a message
                                                                // instead of the consent screen.
                                                                if (info == null || info.isLimitAdTrackingEnabled()) {
                                                                    // Writes false only when nothing is saved yet, so an
                                                                    // earlier accept or decline stays as it was.
                                                                    if (!hasSavedConsent(getApplicationContext()))
                                                                        saveConsent(GDPRActivity.this, false);
                                                                    // Jumps straight to the message page; showMessage
                                                                    // then sees index 1 and skips its fade animation.
                                                                    flipper.setDisplayedChild(1);
                                                                    flipper.setVisibility(View.VISIBLE);
                                                                    showMessage(getString(R.string.thanks_limited_tracking), true);
                                                                } else {
                                                                    // Nothing saved shows the dialog, saved true goes to
                                                                    // the splash screen, and saved false shows the
                                                                    // dialog again.
                                                                    if (!hasSavedConsent(getApplicationContext())) {
                                                                        showConsentDialog();
                                                                    } else {
                                                                        if (getStoredConsent(getApplicationContext()))
                                                                            launchSplash();
                                                                        else
                                                                            showConsentDialog();
                                                                    }
                                                                }
                                                            }
                                                        });
                                                        // The application context is passed, so the
                                                        // background task holds no reference to this
                                                        // activity through its parameters.
                                                        task.execute(getApplicationContext());
                                                    } else {
                                                        // This callback runs off the main thread, so the
                                                        // views are bound and changed inside runOnUiThread.
                                                        runOnUiThread(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                bindViews();
                                                                if (!hasSavedConsent(getApplicationContext())) {
                                                                    showConsentDialog();
                                                                } else {
                                                                    if (getStoredConsent(getApplicationContext()))
                                                                        launchSplash();
                                                                    else
                                                                        showConsentDialog();
                                                                }
                                                            }
                                                        });
                                                    }
                                                } else {
                                                    // A country outside the list is stored as consent
                                                    // given, so a later launch from inside the area with
                                                    // tracking allowed goes straight to the splash
                                                    // screen without asking.
                                                    saveConsent(GDPRActivity.this, true);
                                                    launchSplash();
                                                }
                                            } else {
                                                launchSplash();
                                            }
                                        } else {
                                            launchSplash();
                                        }
                                    } catch (Exception e) {
                                        launchSplash();
                                    }
                                } else {
                                    launchSplash();
                                }
                            }
                        });
                    } catch (Exception ex) {
                        launchSplash();
                    }
                }

                // Any status is parsed here; a body that is not valid JSON makes the JSONObject
                // constructor throw, and the catch sends the user on with nothing saved.
                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    if (response != null) {
                        try {
                            ResponseBody body = response.body();
                            if (body != null) {
                                // string() reads the whole body and closes it, so the body can be
                                // read only once.
                                String res = body.string();
                                if (res != null && !res.isEmpty()) {
                                    JSONObject json = new JSONObject(res);
                                    // getString throws when the key is absent, which also ends in
                                    // the catch with nothing saved.
                                    String cc = json.getString("geoplugin_countryCode");
                                    // An empty or null code means that the address could not be
                                    // placed, so nothing is saved either.
                                    if (cc.isEmpty() || json.isNull("geoplugin_countryCode")) {
                                        launchSplash();
                                    } else if (Arrays.asList(EEA_COUNTRY_CODES).contains(cc)) {
                                        // Without Play services, the else branch skips the
                                        // advertising-ID check as on the fallback path.
                                        if (isPlayServicesAvailable()) {
                                            AdIdLookupTask task = new AdIdLookupTask(new AdIdCallback() {
                                                @Override
                                                public void onAdIdResult(AdvertisingIdClient.Info info) {
                                                    // Same handling as the fallback path's callback: a
                                                    // null or limited result shows the limited-tracking
                                                    // message, and otherwise the saved choice decides.
                                                    bindViews();
                                                    if (info == null || info.isLimitAdTrackingEnabled()) {
                                                        if (!hasSavedConsent(getApplicationContext()))
                                                            saveConsent(GDPRActivity.this, false);
                                                        flipper.setDisplayedChild(1);
                                                        flipper.setVisibility(View.VISIBLE);
                                                        showMessage(getString(R.string.thanks_limited_tracking), true);
                                                    } else {
                                                        if (!hasSavedConsent(getApplicationContext())) {
                                                            showConsentDialog();
                                                        } else {
                                                            if (getStoredConsent(getApplicationContext()))
                                                                launchSplash();
                                                            else
                                                                showConsentDialog();
                                                        }
                                                    }
                                                }
                                            });
                                            // The application context keeps the background task
                                            // free of a reference to this activity through its
                                            // parameters.
                                            task.execute(getApplicationContext());
                                        } else {
                                            // Same saved-choice check as on the fallback path,
                                            // moved onto the main thread.
                                            runOnUiThread(new Runnable() {

                                                @Override
                                                public void run() {
                                                    bindViews();
                                                    if (!hasSavedConsent(getApplicationContext())) {
                                                        showConsentDialog();
                                                    } else {
                                                        if (getStoredConsent(getApplicationContext()))
                                                            launchSplash();
                                                        else
                                                            showConsentDialog();
                                                    }
                                                }
                                            });
                                        }
                                    } else {
                                        // As on the fallback path, a country outside the list is
                                        // saved as consent given before moving on.
                                        saveConsent(GDPRActivity.this, true);
                                        launchSplash();
                                    }
                                } else {
                                    // An empty body means no country, so the user goes on with
                                    // nothing saved.
                                    launchSplash();
                                }

                            } else {
                                launchSplash();
                            }
                        } catch (Exception e) {
                            launchSplash();
                        }
                    } else {
                        launchSplash();
                    }
                }
            });
        } catch (Exception e) {
            // Any exception while setting up the first call ends here, again with nothing saved.
            launchSplash();
        }
    }

    /**
     * finish removes this activity from the back stack, so Back from the splash screen does not
     * return here.
     */
    private void launchSplash() {
        Intent i = new Intent(this, SplashActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * When openSplash is true, the continue action opens SplashActivity before finishing;
     * otherwise it only finishes. Every caller here passes true.
     */
    private void showMessage(String text, final boolean openSplash) {
        // Makes any links inside the message text respond to taps.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());
        messageText.setText(text);
        String label = getString(R.string.continueTxt);
        label = label.toUpperCase();
        SpannableString continueText = new SpannableString(label);
        continueText.setSpan(new UnderlineSpan(), 0, continueText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        continueButton.setText(continueText);
        // The whole continue row, not only its label, takes the click.
        continueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (openSplash) {
                    Intent i = new Intent(GDPRActivity.this, SplashActivity.class);
                    startActivity(i);
                }
                finish();
            }
        });
        // Animates only when leaving the consent page. When the limited-tracking branch has
        // already set index 1, the page is shown as it is, since showNext there would wrap back to
        // the first page.
        if (flipper.getDisplayedChild() == 0) {
            flipper.setInAnimation(this, R.anim.fadein);
            flipper.setOutAnimation(this, R.anim.fadeout);
            flipper.showNext();
        }
    }

    /**
     * True once any choice has been stored, accept or decline; getStoredConsent then gives the
     * value.
     */
    private boolean hasSavedConsent(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("gdpr_consent_1.0.1", Context.MODE_PRIVATE);
        return sharedPreferences.contains("gdpr_result");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole flow starts here; no layout is set until bindViews runs or launchSplash
        // leaves.
        checkGeoLocation();
    }

    /**
     * Static, so it holds no implicit reference to the activity; it keeps only the callback, and
     * the anonymous callbacks above do reference the activity.
     */
    private static class AdIdLookupTask extends AsyncTask<Context, Void, AdvertisingIdClient.Info> {
        private AdIdCallback callback;

        public AdIdLookupTask(AdIdCallback callback) {
            this.callback = callback;
        }

        @Override
        protected AdvertisingIdClient.Info doInBackground(Context... params) {
            try {
                return AdvertisingIdClient.getAdvertisingIdInfo(params[0]);
            } catch (Exception ignored) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(AdvertisingIdClient.Info info) {
            super.onPostExecute(info);
            this.callback.onAdIdResult(info);
        }
    }


    /**
     * Lets the lookup task hand its result back to the branch that started it without knowing
     * about the activity.
     */
    private interface AdIdCallback {
        void onAdIdResult(AdvertisingIdClient.Info info);
    }
}
