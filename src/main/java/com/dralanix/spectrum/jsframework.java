/*
 * Bridge that the camera page calls as jsCore. It keeps the color palette and a show mode in the
 * shared preferences through the static storage editor set up by Camera.onCreate. It answers the
 * page by loading javascript: URLs into the same WebView and opens other apps through intents.
 * Every palette change commits to preferences, then asks Camera for an ad.
 */
package com.dralanix.spectrum;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JavascriptInterface methods run on a WebView background thread, so each posts its work to
 * webView's thread. The palette is one JSON string under "palette", shaped {"colorList":[...]},
 * with the newest entry first.
 */
public class jsframework {

    public WebView webView;

    /**
     * Camera passes the application context here, which is why every startActivity call below adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    public Context cx;

    /**
     * Used only to show and load ads after palette changes.
     */
    public Camera main;

    public jsframework(WebView webView, Context cx, final Camera main) {
        this.webView = webView;
        this.cx = cx;
        this.main = main;
    }

    /**
     * Needs hex, name, r, g and b in the incoming JSON. A missing key makes getString throw, and
     * the catch leaves the stored palette unchanged. No check is made for an existing entry with
     * the same hex, so a color can be saved twice.
     */
    @JavascriptInterface
    public void add_palette(final String data) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataObject = new JSONObject(data);
                    JSONObject color = new JSONObject();
                    color.put("hex", dataObject.getString("hex"));
                    color.put("name", dataObject.getString("name"));
                    color.put("r", dataObject.getString("r"));
                    color.put("g", dataObject.getString("g"));
                    color.put("b", dataObject.getString("b"));

                    JSONArray emptyJSONArray = new JSONArray(); // []
                    JSONObject emptyJSONObject = new JSONObject(); // {}
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}

                    // When nothing is stored yet, parsing starts from {"colorList":[]}.
                    String paletteString = storage.preferences.getString("palette", emptyJSONObject.toString()); //expected1:{colorList:[]}
                    JSONObject palette = new JSONObject(paletteString);
                    JSONArray colorList = palette.getJSONArray("colorList");

                    // A separate copy is needed because colorList is overwritten in place during
                    // the shift.
                    JSONArray colorListCopy = new JSONArray(colorList.toString());

                    // shift every entry one place to the right, using the original length
                    int length = colorList.length();
                    // The length is read before the loop because put(i + 1) grows the array;
                    // reading length() on each pass would never end. Example: stored [A, B]
                    // becomes [A, A, B], then [A, A, B], and put(0) gives [new, A, B].
                    for (int i = 0; i < length; i++) {
                        colorList.put(i + 1, colorListCopy.get(i));
                    }

                    colorList.put(0, color);
                    palette.put("colorList", colorList);

                    String res = palette.toString();
                    storage.editor.putString("palette", res);
                    // commit writes synchronously, so a later read_palette sees the new entry.
                    storage.editor.commit();

                    showAd();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Sends the stored palette string, or the empty default, to the page's read_palette_js and
     * then runs ply().
     */
    @JavascriptInterface
    public void read_palette() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray emptyJSONArray = new JSONArray(); // []
                    JSONObject emptyJSONObject = new JSONObject(); // {}
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}

                    String paletteString = storage.preferences.getString("palette", emptyJSONObject.toString()); //expected1:{colorList:[]}

                    // The JSON text is embedded as a quoted JavaScript string literal, so the page
                    // receives a string to parse rather than an object.
                    String escaped = jsStringLiteral(paletteString);

                    webView.loadUrl("Javascript:read_palette_js(" + escaped + ");");
                    webView.loadUrl("Javascript:ply();");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes only the first entry whose hex equals data exactly; break stops after one match.
     * When nothing matches, the unchanged palette is saved again. JSONArray.remove needs API 19,
     * hence the RequiresApi annotation.
     */
    @JavascriptInterface
    public void delete_palette(final String data) {
        webView.post(new Runnable() {
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                try {
                    JSONArray emptyJSONArray = new JSONArray(); // []
                    JSONObject emptyJSONObject = new JSONObject(); // {}
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}

                    String paletteString = storage.preferences.getString("palette", emptyJSONObject.toString()); //expected1:{colorList:[]}
                    JSONObject palette = new JSONObject(paletteString);
                    JSONArray colorList = palette.getJSONArray("colorList");


                    for (int i = 0; i < colorList.length(); i++) {
                        // An entry without "hex" throws here, so the catch skips saving and
                        // showing an ad.
                        if (colorList.getJSONObject(i).getString("hex").equals(data)) {
                            colorList.remove(i);
                            break;
                        }
                    }

                    palette.put("colorList", colorList);

                    String res = palette.toString();
                    storage.editor.putString("palette", res);
                    storage.editor.commit();

                    showAd();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Overwrites the stored palette with {"colorList":[]} whatever it held before.
     */
    @JavascriptInterface
    public void clear_palette() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                JSONArray emptyJSONArray = new JSONArray(); // []
                JSONObject emptyJSONObject = new JSONObject(); // {}
                try {
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                storage.editor.putString("palette", emptyJSONObject.toString());
                storage.editor.commit();

                showAd();
            }
        });
    }

    /**
     * Either shows a ready ad or starts a load; the loadAD call after it starts another load in
     * both cases.
     */
    public void showAd(){
        main.showAD();
        main.loadAD();
    }

    private static String jsStringLiteral(String value) {
        return JSONObject.quote(value)
                .replace("%", "\\u0025")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    @JavascriptInterface
    public void native_get_showmode() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Defaults to 0, which reaches the page as the string '0' in set_showmode('0').
                int showmode = storage.preferences.getInt("showmode", 0);
                webView.loadUrl("Javascript:set_showmode('" + showmode + "');");
            }
        });

    }

    @JavascriptInterface
    public void native_set_showmode(final int showmode) {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Saved without notifying the page; the page reads it back later through
                // native_get_showmode.
                storage.editor.putInt("showmode", showmode);
                storage.editor.commit();
            }
        });
    }

    @JavascriptInterface
    public void visit_developer() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Opens the developer site in whatever app handles ACTION_VIEW for that address.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example")).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                cx.startActivity(i);
            }
        });
    }

    @JavascriptInterface
    public void contact_developer() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                // Two choosers are started in turn: first a blank mailto: compose, then a
                // message/rfc822 send with recipient, subject and text filled in. Only the second
                // start has an ActivityNotFoundException handler.
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                i.putExtra(Intent.EXTRA_TEXT, "");
                cx.startActivity(Intent.createChooser(i, "Contact Developer").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                Intent email = new Intent(Intent.ACTION_SEND);
                email.setType("message/rfc822");
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@developer.example"});
                email.putExtra(Intent.EXTRA_SUBJECT, "Spectrum App Feedback");
                email.putExtra(Intent.EXTRA_TEXT, "A message about ...");
                try {
                    cx.startActivity(Intent.createChooser(email, "Send mail...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(cx, "There are no email clients installed. Please send mail to developer@developer.example manually. Thanks for your interest", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @JavascriptInterface
    public void google_play() {
        webView.post(new Runnable() {
            @Override
            public void run() {
                final String appPackageName = cx.getPackageName(); // getPackageName() from Context or Activity object

                Intent intent;

                boolean launched = false;

                // The toast appears before either store launch is attempted.
                Toast.makeText(cx , "Thanks for voting and your support <3", Toast.LENGTH_SHORT).show();

                // The store app's (com.android.vending) market: handler is used when there is one;
                // otherwise launched stays false and the https store page opens.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                // Lists every activity that can handle the market: link; only the store app's
                // package is picked from them.
                List<ResolveInfo> matches = cx.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo info : matches) {

                    if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                        final ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                        // These flags start the store in its own task and clear activities above
                        // it when a task for it already exists.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setComponent(cn);

                        cx.startActivity(intent);
                        launched = true;
                        break;
                    }
                }
                // Reached when no matching handler was found; the https store page opens in
                // whatever app handles web links.
                if (!launched) {
                    Intent i = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                            .setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK);

                    cx.startActivity(i);
                }
            }
        });
    }
    /**
     * Runs gplaygit on a new storage instance on the WebView's thread, like the other bridge
     * calls.
     */
    @JavascriptInterface
    public void gplaygit()
    {
        webView.post(new Runnable() {
            @Override
            public void run() {
                storage store = new storage();
                store.gplaygit();
            }
        });
    }
}
