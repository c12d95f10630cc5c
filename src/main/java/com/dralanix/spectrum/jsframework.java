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
 * JavascriptInterface methods run on a WebView background thread, so each posts its work to wbb's
 * thread. The palette is one JSON string under "palette", shaped {"colorList":[...]}, with the
 * newest entry first.
 */
public class jsframework {

    public WebView wbb;

    public Context cx;

    public Camera main;

    public jsframework(WebView wbb, Context cx, final Camera main) {
        this.wbb = wbb;
        this.cx = cx;
        this.main = main;
    }

    /**
     * data must be a JSON object with hex, name, r, g and b fields; if one is missing, the
     * JSONException is logged and nothing is saved.
     */
    @JavascriptInterface
    public void add_palette(final String data) {
        wbb.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject dataObject = new JSONObject(data);
                    JSONObject dataObject2 = new JSONObject();
                    dataObject2.put("hex", dataObject.getString("hex"));
                    dataObject2.put("name", dataObject.getString("name"));
                    dataObject2.put("r", dataObject.getString("r"));
                    dataObject2.put("g", dataObject.getString("g"));
                    dataObject2.put("b", dataObject.getString("b"));

                    JSONArray emptyJSONArray = new JSONArray(); // []
                    JSONObject emptyJSONObject = new JSONObject(); // {}
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}

                    // The default is used only when the key is absent; a stored value without a
                    // colorList array throws and nothing is changed.
                    String gotString = storage.preferences.getString("palette", emptyJSONObject.toString()); //expected1:{colorList:[]}
                    JSONObject got = new JSONObject(gotString);
                    JSONArray got2 = got.getJSONArray("colorList");

                    // A separate copy is needed because got2 is overwritten in place during the
                    // shift.
                    String gotString2 = got2.toString();
                    JSONArray inJSONArray = new JSONArray(gotString2);

                    // shift every entry one place to the right, using the original length
                    int length = got2.length();
                    for (int i = 0; i < length; i++) {
                        got2.put(i + 1, inJSONArray.get(i));
                    }

                    // Example: [A,B] becomes [A,A,B] after the shift, then [N,A,B] once the new
                    // entry is put at index 0.
                    got2.put(0, dataObject2);
                    got.put("colorList", got2);

                    String res = got.toString();
                    // commit writes synchronously, so a read_palette posted after this call sees
                    // the new list.
                    storage.editor.putString("palette", res);
                    storage.editor.commit();

                    // Every palette change also triggers an ad show or load.
                    showAdd();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void read_palette() {
        wbb.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray emptyJSONArray = new JSONArray(); // []
                    JSONObject emptyJSONObject = new JSONObject(); // {}
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}

                    String gotString = storage.preferences.getString("palette", emptyJSONObject.toString()); //expected1:{colorList:[]}

                    // Produces a double-quoted JS string literal. % is escaped because a
                    // javascript: URL is percent-decoded, and U+2028/U+2029 are escaped because
                    // older JS does not allow them unescaped in string literals. The page receives
                    // JSON text and must parse it itself.
                    String escaped = jsStringLiteral(gotString);

                    wbb.loadUrl("Javascript:read_palette_js(" + escaped + ");");
                    // ply runs only after read_palette_js has been queued.
                    wbb.loadUrl("Javascript:ply();");

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void delete_palette(final String data) {
        wbb.post(new Runnable() {
            // JSONArray.remove needs API 19.
            @RequiresApi(api = Build.VERSION_CODES.KITKAT)
            @Override
            public void run() {
                try {
                    JSONArray emptyJSONArray = new JSONArray(); // []
                    JSONObject emptyJSONObject = new JSONObject(); // {}
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}

                    String gotString = storage.preferences.getString("palette", emptyJSONObject.toString()); //expected1:{colorList:[]}
                    JSONObject got = new JSONObject(gotString);
                    JSONArray got2 = got.getJSONArray("colorList");


                    // Removes only the first entry whose hex exactly equals data; if nothing
                    // matches, the unchanged list is still saved.
                    for (int i = 0; i < got2.length(); i++) {
                        if (got2.getJSONObject(i).getString("hex").equals(data)) {
                            got2.remove(i);
                            break;
                        }
                    }

                    got.put("colorList", got2);

                    String res = got.toString();
                    storage.editor.putString("palette", res);
                    storage.editor.commit();

                    showAdd();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void clear_palette() {
        wbb.post(new Runnable() {
            @Override
            public void run() {
                JSONArray emptyJSONArray = new JSONArray(); // []
                JSONObject emptyJSONObject = new JSONObject(); // {}
                try {
                    emptyJSONObject.put("colorList", emptyJSONArray); //{colorList:[]}
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Writes the same {"colorList":[]} that readers use as the default, so a cleared
                // palette reads the same as one never saved.
                storage.editor.putString("palette", emptyJSONObject.toString());
                storage.editor.commit();

                showAdd();
            }
        });
    }

    public void showAdd(){
        // showAD either shows a ready ad or starts a load; loadAD then requests another ad either
        // way.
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
        wbb.post(new Runnable() {
            @Override
            public void run() {
                // Returns 0 when no value was ever saved; the value is passed quoted, so the page
                // gets a string such as '0'.
                int exps = storage.preferences.getInt("showmode", 0);
                wbb.loadUrl("Javascript:set_showmode('" + exps + "');");
            }
        });

    }

    @JavascriptInterface
    public void native_set_showmode(final int exsp) {
        wbb.post(new Runnable() {
            @Override
            public void run() {
                // Stored exactly as given; no range check is made.
                storage.editor.putInt("showmode", exsp);
                storage.editor.commit();
            }
        });
    }

    @JavascriptInterface
    public void visit_developer() {
        wbb.post(new Runnable() {
            @Override
            public void run() {
                // cx is the application context, which needs FLAG_ACTIVITY_NEW_TASK to start an
                // activity.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer.example")).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                cx.startActivity(i);
            }
        });
    }

    @JavascriptInterface
    public void contact_developer() {
        wbb.post(new Runnable() {
            @Override
            public void run() {
                Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra(Intent.EXTRA_SUBJECT, "Subject");
                i.putExtra(Intent.EXTRA_TEXT, "");
                cx.startActivity(Intent.createChooser(i, "Contact Developer").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

                // A second chooser for the send intent opens after the mailto one; if no app can
                // handle it, the toast gives the address to use.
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
        wbb.post(new Runnable() {
            @Override
            public void run() {
                final String appPackageName = cx.getPackageName(); // getPackageName() from Context or Activity object

                Intent intent;

                boolean launched = false;

                Toast.makeText(cx , "Thanks for voting and your support <3", Toast.LENGTH_SHORT).show();

                // The store app's (com.android.vending) market: handler is used when there is one;
                // otherwise launched stays false and the https store page opens.
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                List<ResolveInfo> matches = cx.getPackageManager().queryIntentActivities(intent, 0);
                for (ResolveInfo info : matches) {

                    if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {

                        final ComponentName cn = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.setComponent(cn);

                        cx.startActivity(intent);
                        launched = true;
                        break;
                    }
                }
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
    @JavascriptInterface
    public void gplaygit()
    {
        wbb.post(new Runnable() {
            @Override
            public void run() {
                storage store = new storage();
                store.gplaygit();
            }
        });
    }
}
