package com.evdetor.quickyoutubesearch;

import static com.evdetor.quickyoutubesearch.AppStart.nextStarted;
import static com.evdetor.quickyoutubesearch.AppStart.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** GDPRActivity looks the country up at the server stand-in and asks for consent in the EEA. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    private static final Path COUNTRIES = Path.of(System.getProperty("stub.countries"));
    private final ProxySelector proxies = ProxySelector.getDefault();
    private String table;

    private SharedPreferences consent() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("gdpr_consent_1.0.1", Context.MODE_PRIVATE);
    }

    /** Gives the caller's address this country at the geo lookups. */
    private void country(String code) throws IOException {
        if (table == null) {
            table = Files.readString(COUNTRIES);
        }
        Files.writeString(COUNTRIES, "127.0.0.1 " + code + "\n");
    }

    /** Makes the lookups at these hosts fail, as when their services are down. */
    private void down(String... hosts) {
        List<String> failing = Arrays.asList(hosts);
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return failing.contains(uri.getHost())
                        ? Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)))
                        : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
    }

    @After
    public void restore() throws IOException {
        ProxySelector.setDefault(proxies);
        if (table != null) {
            Files.writeString(COUNTRIES, table);
        }
    }

    /** Starts the launcher and waits until it shows the consent screen or opens the splash. */
    private Activity launch() {
        Activity gdpr = Robolectric.buildActivity(GDPRActivity.class).setup().get();
        waitFor(() -> consentShown(gdpr) || nextStarted(gdpr) != null);
        return gdpr;
    }

    private static boolean consentShown(Activity gdpr) {
        View flipper = gdpr.findViewById(R.id.flipper);
        return flipper != null && flipper.getVisibility() == View.VISIBLE;
    }

    private static void assertSplashOpened(Activity gdpr) {
        assertEquals(SplashActivity.class.getName(), shadowOf(gdpr).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void outsideTheEeaConsentIsSavedAsGivenAndTheSplashOpens() throws IOException {
        country("US");
        Activity gdpr = launch();
        assertSplashOpened(gdpr);
        assertTrue(consent().getBoolean("gdpr_result", false));
    }

    @Test
    public void inTheEeaAcceptAndDeclineEachSaveTheirAnswerAndContinueOpensTheSplash() throws IOException {
        country("DE");
        for (boolean accept : new boolean[]{true, false}) {
            consent().edit().clear().commit();
            Activity gdpr = launch();
            assertTrue(consentShown(gdpr));
            gdpr.findViewById(accept ? R.id.consent_yes : R.id.consent_no).performClick();
            assertEquals(accept, consent().getBoolean("gdpr_result", !accept));
            assertEquals(gdpr.getString(accept ? R.string.thanks : R.string.thanks_noads),
                    ((TextView) gdpr.findViewById(R.id.message_text)).getText().toString());
            gdpr.findViewById(R.id.continueLayout).performClick();
            assertSplashOpened(gdpr);
            assertTrue(gdpr.isFinishing());
        }
    }

    @Test
    public void aSavedAcceptGoesStraightOnAndASavedDeclineAsksAgain() throws IOException {
        country("FR");
        consent().edit().putBoolean("gdpr_result", true).commit();
        Activity accepted = launch();
        assertSplashOpened(accepted);
        assertFalse(consentShown(accepted));

        consent().edit().putBoolean("gdpr_result", false).commit();
        Activity declined = launch();
        assertTrue(consentShown(declined));
        assertNull(nextStarted(declined));
    }

    @Test
    public void anAddressThatTheLookupsCannotPlaceGoesOnWithNothingSaved() throws IOException {
        country("");
        assertSplashOpened(launch());
        assertFalse(consent().contains("gdpr_result"));

        // The second service answers such an address with an error status.
        down("www.geoplugin.net");
        assertSplashOpened(launch());
        assertFalse(consent().contains("gdpr_result"));
    }

    @Test
    public void aFailedLookupFallsBackToTheSecondServiceAndOfflineOrBothFailingGoOnWithNothingSaved() throws IOException {
        country("GB");
        down("www.geoplugin.net");
        assertTrue(consentShown(launch()));

        down("www.geoplugin.net", "ipapi.co");
        assertSplashOpened(launch());
        assertFalse(consent().contains("gdpr_result"));

        ProxySelector.setDefault(proxies);
        ConnectivityManager connectivity = (ConnectivityManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        assertSplashOpened(launch());
        assertFalse(consent().contains("gdpr_result"));
    }
}
