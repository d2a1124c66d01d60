package com.dorvofen.praisecrosspromotions.moreapps;

import static com.dorvofen.core.DorvofenHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dorvofen.core.DorvofenHost;
import com.dorvofen.praisecore.cache.PhunCache;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManager;
import com.dorvofen.praisecore.configmanager.PRAISEConfigManagerListener;
import com.dorvofen.praisecrosspromotions.PRAISECrossPromotionsResources;
import com.dorvofen.praisecrosspromotions.listeners.PRAISECrossPromoMoreAppsListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import stubs.dorvofen.DorvofenServer;

/** The More Apps list from the cross-promotion server the configuration names. */
@RunWith(RobolectricTestRunner.class)
public class PRAISECrossPromoMoreAppsFragmentTest {
    private DorvofenServer server;

    /** Hosts the fragment as the section app's CrossPromoActivity does. */
    public static class Host extends FragmentActivity implements PRAISECrossPromoMoreAppsListener {
        MoreApp chosen;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(PRAISECrossPromotionsResources.layout.phunpromo__home);
            getSupportFragmentManager().beginTransaction().add(PRAISECrossPromotionsResources.id.phunpromo__fragment,
                    PRAISECrossPromoMoreAppsFragment.getInstance()).commit();
        }

        public void onPRAISECrossPromoMoreAppsItem(int index, MoreApp app) {
            chosen = app;
        }

        public void onPRAISECrossPromoMoreAppShare() {
        }

        public void onPRAISECrossPromoMoreAppToMarket() {
        }

        public void onPRAISECrossPromoMoreAppViewScreenshots(int index, ArrayList<String> url) {
        }
    }

    @Before
    public void setUp() throws Exception {
        server = DorvofenServer.start(DorvofenHost.PORT);
        PhunCache.getCache(RuntimeEnvironment.getApplication()).clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Host open(String sdkKey) {
        Context context = RuntimeEnvironment.getApplication();
        PRAISEConfigManager.init(context, sdkKey);
        AtomicBoolean registered = new AtomicBoolean();
        PRAISEConfigManager.register((PRAISEConfigManagerListener) Proxy.newProxyInstance(
                PRAISEConfigManagerListener.class.getClassLoader(), new Class<?>[] {PRAISEConfigManagerListener.class},
                (proxy, method, args) -> {
                    if (method.getName().startsWith("onPRAISEConfigRegister")) {
                        registered.set(true);
                    }
                    return null;
                }));
        waitUntil(registered::get);
        return Robolectric.buildActivity(Host.class).setup().get();
    }

    private static View view(Host host, int id) {
        return host.findViewById(id);
    }

    @Test
    public void listShowsTheCompleteAppsAndHandsTheTappedOneToTheActivity() {
        Host host = open("sdk-moreapps");
        ListView list = (ListView) view(host, PRAISECrossPromotionsResources.id.phunpromo__moreappsList);
        waitUntil(() -> list.getAdapter() != null);
        ListAdapter adapter = list.getAdapter();
        // the fourth app has no store link ("callURL") and is left out
        assertEquals(3, adapter.getCount());
        assertEquals("Trail Weather", ((MoreApp) adapter.getItem(1)).getAppName());
        assertEquals(View.GONE, view(host, PRAISECrossPromotionsResources.id.phunpromo__progress).getVisibility());

        shadowOf(list).performItemClick(1);
        assertEquals("market://details?id=com.dorvofen.trailweather", host.chosen.getMarketUrl());
        assertEquals(2, host.chosen.getScreenShotUrls().size());
    }

    @Test
    public void aBodyThatIsNoListShowsTheErrorWithItsRetryButton() {
        // the configuration's own address answers a JSON object, not the array of apps
        server.setConfigValue("services", "crossPromotionsServer",
                "http://localhost:" + DorvofenHost.PORT + "/api/configuration/?sdk=sdk-notalist");
        Host host = open("sdk-notalist");
        View error = view(host, PRAISECrossPromotionsResources.id.phunpromo__errorLayout);
        waitUntil(() -> error.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(host, PRAISECrossPromotionsResources.id.phunpromo__progress).getVisibility());
        assertEquals(View.VISIBLE, view(host, PRAISECrossPromotionsResources.id.phunpromo__errorButton).getVisibility());
        assertEquals(null, ((ListView) view(host, PRAISECrossPromotionsResources.id.phunpromo__moreappsList)).getAdapter());
    }
}
