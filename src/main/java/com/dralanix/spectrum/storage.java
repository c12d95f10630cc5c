package com.dralanix.spectrum;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Shared state of the app: Camera.onCreate sets the preferences that jsframework reads and writes.
 * It holds no context and reaches the activity through Camera.wvcamera.
 */
public class storage {

    public static SharedPreferences preferences;

    public static SharedPreferences.Editor editor;

    public static String device_id;

    /**
     * Opens ("git": go) the app's own page on Google Play.
     */
    public void gplaygit() {
        Context cx = Camera.wvcamera.getContext();
        cx.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + cx.getPackageName())));
    }
}
