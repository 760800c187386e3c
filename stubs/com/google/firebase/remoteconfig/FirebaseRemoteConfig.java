// Stand-in for Firebase Remote Config: answers from the defaults resource the app ships.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private final HashMap<String, String> values = new HashMap<String, String>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public void setDefaults(Context c, int xmlResId) {
        try {
            XmlResourceParser p = c.getResources().getXml(xmlResId);
            String tag = null, key = null;
            for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
                if (e == XmlPullParser.START_TAG) {
                    tag = p.getName();
                } else if (e == XmlPullParser.END_TAG) {
                    tag = null;
                } else if (e == XmlPullParser.TEXT && "key".equals(tag)) {
                    key = p.getText();
                } else if (e == XmlPullParser.TEXT && "value".equals(tag)) {
                    values.put(key, p.getText());
                }
            }
        } catch (Exception e) {
            Log.e("RemoteConfig", "defaults not read", e);
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getString(String key) {
        String v = values.get(key);
        return v == null ? "" : v;
    }

    public boolean getBoolean(String key) {
        // Only the exact text "true" counts as true in this stub, unlike Firebase Remote Config,
        // which also accepts values such as "1", "yes" or "on", ignoring case.
        return "true".equals(getString(key));
    }
}
