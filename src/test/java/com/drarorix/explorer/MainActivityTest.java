/*
 * Checks MainActivity's start paths in Robolectric. Online, it loads the site and shows it once
 * the page confirms its map controls; offline, it shows the recovery row and opens Offline Roads
 * once. Also checks the offline bridge, which asks the page for its map centre and hands it to
 * OfflineMapsActivity both as extras and in the drarorix-offline preferences, and the button for
 * data the earlier app left in drarorix-native-v2.
 */
package com.drarorix.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test public void onlineStartShowsTheSiteOnceTheMapControlsAreFound() {
        Device.online();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowWebView page = shadowOf(activity.web);
        // The online start URL carries the client name and a version number.
        assertEquals("https://explorer-app.example/?client=android&v=32", page.getLastLoadedUrl());
        // The WebView runs no page here: the test plays its finish.
        page.getWebViewClient().onPageFinished(activity.web, page.getLastLoadedUrl());
        // The script injected on finish is the one that looks for the page's offline control.
        assertTrue(page.getLastEvaluatedJavascript().contains("android-offline"));
        // Answering true stands for the page confirming its map controls, which shows the WebView
        // and hides the recovery row.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        View root = activity.findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, activity.web.getVisibility());
        assertEquals(View.GONE, ((View) Device.find(root, "Retry connection").getParent()).getVisibility());
        // No earlier data on this phone: no button for it.
        assertNull(Device.find(root, "Previous saved trips and atlas"));
    }

    @Test public void offlineStartShowsRecoveryAndOpensOfflineRoadsOnce() {
        // There is no Device.online call here, so Robolectric's default offline network sends the
        // start down the recovery path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View retry = Device.find(activity.findViewById(android.R.id.content), "Retry connection");
        assertEquals(View.VISIBLE, ((View) retry.getParent()).getVisibility());
        assertEquals(View.GONE, activity.web.getVisibility());
        // The offline start opens Offline Roads by itself, and the next check shows it does so
        // only once.
        assertEquals(OfflineMapsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Retry while still offline only shows a toast and loads no page.
        retry.performClick();
        assertEquals("Reconnect to the internet, or open downloaded maps.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity.web).getLastLoadedUrl());
    }

    @Test public void offlineBridgeHandsOnTheZoomedInMapCentre() {
        Device.online();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.OfflineBridge bridge = (MainActivity.OfflineBridge) shadowOf(activity.web).getJavascriptInterface("DrarorixOffline");
        // open asks the page for its centre, and the test then plays the page's answer through the
        // evaluate callback.
        bridge.open();
        // The page answers JSON.stringify's string, which the callback receives as a JSON string.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"lat\\\":46.5,\\\"lon\\\":7.25,\\\"chosen\\\":true}\"");
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineMapsActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(46.5, opened.getDoubleExtra("lat", 0), 0);
        assertEquals(7.25, opened.getDoubleExtra("lon", 0), 0);
        assertTrue(opened.getBooleanExtra("areaChosen", false));
        SharedPreferences stored = activity.getSharedPreferences("drarorix-offline", Activity.MODE_PRIVATE);
        // The centre is also stored as long bits, which is how OfflineMapsActivity reads it when
        // it gets no extras.
        assertEquals(46.5, Double.longBitsToDouble(stored.getLong("lat", 0)), 0);
        assertEquals(7.25, Double.longBitsToDouble(stored.getLong("lon", 0)), 0);

        bridge.open();
        // A null answer means there is no zoomed-in centre, so the screen opens with no extras at
        // all.
        shadowOf(activity.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfflineMapsActivity.class.getName(), opened.getComponent().getClassName());
        assertNull(opened.getExtras());
    }

    @Test public void earlierDataGetsAButtonAndIsShown() {
        // An array under the trip key is enough for the earlier-data button to appear.
        RuntimeEnvironment.getApplication().getSharedPreferences("drarorix-native-v2", Activity.MODE_PRIVATE).edit()
                .putString("trip", "[{\"name\":\"Lake loop\",\"days\":3}]").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.find(activity.findViewById(android.R.id.content), "Previous saved trips and atlas").performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        while (opened != null && !LegacyActivity.class.getName().equals(opened.getComponent().getClassName())) opened = shadowOf(activity).getNextStartedActivity();
        assertNotNull(opened);
        LegacyActivity legacy = Robolectric.buildActivity(LegacyActivity.class, opened).setup().get();
        View screen = legacy.findViewById(android.R.id.content);
        assertNotNull(Device.find(screen, "Saved trips"));
        // describe puts each field on its own line, so a single text view holds both the name line
        // and the days line.
        assertTrue(Device.find(screen, "name: Lake loop").getText().toString().contains("days: 3"));
    }
}
