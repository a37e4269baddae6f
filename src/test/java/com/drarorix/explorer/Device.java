/*
 * Helpers that play the phone's side in the Robolectric tests and in Launch. online marks the
 * active network as validated internet, find searches the view tree by text prefix, and await
 * drives the main looper until work handed over by background threads has landed.
 */
package com.drarorix.explorer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/** The host's part that the tests and Launch share: the network, the screen and the main thread. */
final class Device {
    private Device() {}

    /** Gives the active network a validated internet capability; Robolectric starts offline. */
    static void online() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Only the active network's capabilities are replaced.
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    /** The first view whose text starts with the given words, or null. */
    static TextView find(View view, String text) {
        // Prefix matching lets a caller find a button by its start, such as a name followed by a
        // size that varies.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return (TextView) view;
        if (!(view instanceof ViewGroup)) return null;
        // Children are searched depth first and in order, so the earliest match in the tree wins.
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Runs the main thread until the condition holds, for the work that background threads hand to it. */
    static void await(BooleanSupplier done) {
        // The wait is bounded at twenty seconds; each round idles the looper and then sleeps 20 ms
        // so background threads can progress.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
            // An interrupt ends the wait early without failing and keeps the interrupt flag set.
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
        }
        fail("Timed out waiting for the app.");
    }
}
