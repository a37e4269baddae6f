/*
 * Starts the app as the launcher would inside Robolectric and prints its state: the activity and
 * the URL it loaded, the class behind each page bridge, the script injected when the page
 * finishes, and then the view tree. The site and the key store are set up first and the network is
 * marked online, so the start takes the online path.
 */
package com.drarorix.explorer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.drarorix.explorer.stubs.KeyStoreStandIn;
import com.drarorix.explorer.stubs.Site;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start: `mvn -B -q test -Dtest=Launch` plays the host's part and prints what the screen holds. */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test public void start() throws Exception {
        Site.start();
        KeyStoreStandIn.install();
        Device.online();
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.drarorix.explorer");
        // The activity is looked up from the package's launcher entry, so whichever class that
        // entry names is started; it must be a ScanActivity for the cast below.
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
        ScanActivity shell = (ScanActivity) activity;
        ShadowWebView page = shadowOf(shell.web);
        System.out.println("Started " + activity.getClass().getSimpleName() + " at " + page.getLastLoadedUrl());
        for (String bridge : new String[] {"DrarorixAuth", "DrarorixPasskeys", "DrarorixOffline"})
            System.out.println("Bridge " + bridge + ": " + page.getJavascriptInterface(bridge).getClass().getSimpleName());
        // Robolectric runs no page, so the finish is called by hand to trigger the injected
        // script.
        page.getWebViewClient().onPageFinished(shell.web, page.getLastLoadedUrl());
        System.out.println("Injected on page finish: " + page.getLastEvaluatedJavascript());
        // The site's page has its map controls: it answers the script as the page would.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        System.out.println("On screen:");
        print(activity.findViewById(android.R.id.content), "  ");
    }

    private static void print(View view, String indent) {
        // Hidden views are skipped along with all their children, so only what shows is printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Newlines are flattened so that each view stays on one printed line.
        String text = view instanceof TextView ? ": " + ((TextView) view).getText().toString().replace('\n', ' ') : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
