/*
 * Shows, read only, the JSON arrays kept under three keys of the "drarorix-native-v2" preferences.
 * Each non-empty array becomes a heading followed by one text line per entry, and describe renders
 * each entry, turning an object into its key: value lines. A section whose value is missing,
 * unparsable or empty adds nothing, so an all-empty store leaves the list childless and only the
 * single notice line is shown. The list sits in a ScrollView because the number of entries has no
 * limit.
 */
package com.drarorix.explorer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/** Read-only view of the lists that the earlier app kept on this phone. */
public class LegacyActivity extends Activity {
    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(24, 32, 24, 24);
        SharedPreferences legacy = getSharedPreferences("drarorix-native-v2", MODE_PRIVATE);
        // Each pair is a preferences key and its heading; the order here is the order on screen.
        String[][] sections = {{"atlas", "Saved atlas"}, {"trip", "Saved trips"}, {"journal", "Journal"}};
        for (String[] section : sections) {
            JSONArray entries;
            // A missing key is "[]", as MainActivity reads it; unreadable data counts as empty.
            try { entries = new JSONArray(legacy.getString(section[0], "[]")); } catch (Exception e) { continue; }
            if (entries.length() == 0) continue;
            TextView heading = new TextView(this);
            heading.setText(section[1]); heading.setTextSize(20); heading.setTextColor(0xFF163E41); heading.setPadding(0, 24, 0, 8);
            list.addView(heading);
            for (int i = 0; i < entries.length(); i++) {
                TextView entry = new TextView(this);
                entry.setText(describe(entries.opt(i))); entry.setTextSize(16); entry.setPadding(0, 8, 0, 8);
                list.addView(entry);
            }
        }
        // Zero children can only mean that every section was skipped, because any section that is
        // shown adds at least its heading.
        if (list.getChildCount() == 0) {
            TextView none = new TextView(this);
            none.setText("There is no earlier Drarorix data on this phone.");
            none.setTextSize(17);
            list.addView(none);
        }
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
    }

    /** An object's fields become "key: value" lines; any other value is shown as itself. */
    private static String describe(Object value) {
        // Strings, numbers and nested arrays are printed with String.valueOf.
        if (!(value instanceof JSONObject)) return String.valueOf(value);
        JSONObject fields = (JSONObject) value;
        StringBuilder text = new StringBuilder();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // The newline goes before every field but the first, so {"name":"Lake loop","days":3}
            // gives two lines with no trailing break.
            if (text.length() > 0) text.append('\n');
            text.append(key).append(": ").append(fields.opt(key));
        }
        return text.toString();
    }
}
