// Stand-in for the Getui push SDK (com.igexin.sdk.PushManager): no push service, only this install's stable client id.
package com.igexin.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context, Class<?> userServiceClass) {
        getClientid(context);
    }

    /** The id made on first use and kept in this install's preferences. */
    public synchronized String getClientid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String id = prefs.getString("clientid", null);
        // The id exists at once here; the push SDK returns null until it has registered.
        if (id == null) {
            id = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("clientid", id).commit();
        }
        return id;
    }
}
