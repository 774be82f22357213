/*
 * Tests DeepLinkAPI inside the running app. It checks opening the store page, and how a link that
 * starts the Activity or arrives as a new Intent reaches the engine as JSON. Engine calls are read
 * through engine(), so the new-intent check counts the calls made before its action and compares
 * against that count.
 */
package com.talvitec.davinci;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.talvitec.davinci.deepLink.DeepLinkAPI;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowPackageManager;

public class DeepLinkTest extends AppTest {
    @Test
    public void appStorePageOpensTheMarketElseTheWebPage() {
        start();
        DeepLinkAPI deepLink = DaVinci.getService(DeepLinkAPI.class);
        // Before activity checks are turned on, any started Intent is accepted, so the store app's
        // link is the one recorded.
        deepLink.openAppStorePage();
        assertEquals("market://details?id=com.talvitec.davinci",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // No app handles market: here, only a browser handles https.
        shadowOf(activity.getApplication()).checkActivities(true);
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        packages.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        packages.addIntentFilterForActivity(browser, web);
        // Starting the store link now fails, so the API falls back to the web page that the
        // browser filter matches.
        deepLink.openAppStorePage();
        assertEquals("https://play.google.com/store/apps/details?id=com.talvitec.davinci",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aNewIntentsLinkReachesTheEngineAsJson() throws Exception {
        start();
        // Calls already sent at start are counted, so only the new Intent's call is checked.
        int before = engine("NativeOnNewIntent").size();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://host/path?a=1&b=2")));
        settle();
        List<String> links = engine("NativeOnNewIntent");
        assertEquals(before + 1, links.size());
        JSONObject json = new JSONObject(links.get(before));
        assertEquals("myapp://host/path?a=1&b=2", json.getString("uri"));
        assertEquals("myapp", json.getString("scheme"));
        assertEquals("host", json.getString("host"));
        assertEquals("/path", json.getString("path"));
        // A link with no port gives -1, and the query parameters become a JSON object of string
        // values.
        assertEquals(-1, json.getInt("port"));
        assertEquals("{\"a\":\"1\",\"b\":\"2\"}", json.getJSONObject("params").toString());

        // An Intent without data sends no new link call.
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        settle();
        assertEquals(before + 1, engine("NativeOnNewIntent").size());
    }

    @Test
    public void theLinkSessionsParamsReachTheEngine() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("davinci://open?campaign=spring")));
        // A link that starts the Activity sends only its params object, and as the only such call.
        assertEquals(List.of("{\"params\":{\"campaign\":\"spring\"}}"), engine("NativeOnNewIntent"));
    }

    @Test
    public void aLinkSessionErrorSendsNothing() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:someone@example.com")));
        // The engine still gets other calls while no link call is made.
        assertFalse(engine().isEmpty());
        assertEquals(List.of(), engine("NativeOnNewIntent"));
    }
}
