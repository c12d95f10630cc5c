/*
 * Runs the Camera activity under Robolectric and drives it as its web page would: through the
 * jsCore JavaScript interface taken from the shared WebView, through the WebView and Chrome
 * clients the activity installed, and through its permission and key callbacks. Each test starts
 * from a freshly set-up activity built in start(). Outcomes are read back from
 * storage.preferences, the URLs the WebView loaded, started intents, toasts and log lines. Calls
 * into jsCore are followed by idle() before their effects are checked, so that work queued on the
 * main looper has run. Ad activity is detected from "TAG" log messages, not from the ad object.
 */
package com.dralanix.spectrum;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebView;

import com.google.android.gms.ads.InterstitialAd;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraTest.RecordingWebView.class)
public class CameraTest {

    /** ShadowWebView keeps only the last URL: this one keeps them all. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static so tests can read it without reaching the shadow instance; it outlives each test,
         * which is why start() clears it.
         */
        static final List<String> urls = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            // Recording before delegating keeps super's last-URL tracking intact, which showMode
            // relies on through getLastLoadedUrl.
            urls.add(url);
            super.loadUrl(url);
        }
    }

    private Camera camera;
    private jsframework jsCore;
    private Application app;

    @Before
    public void start() {
        // Cleared before the activity is built, so the list holds only URLs loaded from this
        // test's onCreate onward, such as the camera.html load that openTheApp looks for.
        RecordingWebView.urls.clear();
        // setup() runs the launch lifecycle, so Camera.wvcamera and storage.preferences are set
        // before any test body runs.
        camera = Robolectric.buildActivity(Camera.class).setup().get();
        // Looked up by the name it was registered under on the WebView; openTheApp asserts the
        // lookup found it.
        jsCore = (jsframework) shadowOf(Camera.wvcamera).getJavascriptInterface("jsCore");
        app = RuntimeEnvironment.getApplication();
    }

    private void idle() {
        // Runs every task queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONArray palette() throws Exception {
        // Throws if the stored text is not a JSON object holding a colorList array, so tests call
        // this only after something has written the palette.
        return new JSONObject(storage.preferences.getString("palette", "")).getJSONArray("colorList");
    }

    /**
     * Either message counts because showAD logs "SHOWN" when an ad was ready and the not-loaded
     * message otherwise, so this proves showAD ran, not which branch it took.
     */
    private boolean adShownOrLoaded() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAG")) {
            if (item.msg.equals("SHOWN") || item.msg.startsWith("The interstitial wasn't loaded")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only hex varies, so the delete and ordering tests can tell the entries apart.
     */
    private static String add(String hex) {
        return "{\"hex\":\"" + hex + "\",\"name\":\"Red\",\"r\":\"255\",\"g\":\"0\",\"b\":\"0\"}";
    }

    @Test
    public void openTheApp() {
        assertEquals(Manifest.permission.CAMERA, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(camera.findViewById(R.id.webViewCamera), Camera.wvcamera);
        assertNotNull(storage.preferences);
        assertNotNull(storage.editor);
        assertTrue(RecordingWebView.urls.contains("file:///android_asset/src/www/main/camera.html"));
        assertNotNull(jsCore);
        assertTrue(shadowOf(Camera.wvcamera).getOnLongClickListener().onLongClick(Camera.wvcamera));
        assertTrue(adShownOrLoaded());
    }

    @Test
    public void permissionAnswer() {
        // A request code other than Camera.MY_PERMISSIONS_CAMERA is ignored: no toast, and the
        // activity keeps running.
        camera.onRequestPermissionsResult(99, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertFalse(camera.isFinishing());
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // With the camera request code the activity shows the restart toast and finishes, even
        // though the permission was granted.
        camera.onRequestPermissionsResult(Camera.MY_PERMISSIONS_CAMERA, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Please restart (re-open)"));
        assertTrue(camera.isFinishing());
    }

    private boolean[] askPermission(final String origin) {
        final boolean[] answer = new boolean[2];
        // The anonymous request records which answer the client gave: answer[0] for grant,
        // answer[1] for deny.
        camera.new ChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = true; }
            public void deny() { answer[1] = true; }
        });
        return answer;
    }

    @Test
    public void pageCameraRequestGrantedOnlyForLocalPage() {
        boolean[] local = askPermission("file:///");
        assertTrue(local[0]);
        assertFalse(local[1]);
        // Any origin other than the local file one is denied and not granted.
        boolean[] other = askPermission("https://other.example/");
        assertFalse(other[0]);
        assertTrue(other[1]);
    }

    @Test
    public void pageFinishedCallsPly() {
        RecordingWebView.urls.clear();
        // Called directly; the first URL loaded afterwards must be the ply() call.
        shadowOf(Camera.wvcamera).getWebViewClient().onPageFinished(Camera.wvcamera, "file:///android_asset/src/www/main/camera.html");
        assertEquals("Javascript:ply();", RecordingWebView.urls.get(0));
    }

    @Test
    public void consoleMessageLogged() {
        shadowOf(Camera.wvcamera).getWebChromeClient().onConsoleMessage(
                new ConsoleMessage("hello", "camera.html", 7, ConsoleMessage.MessageLevel.LOG));
        // Expected format is message, " -- From line ", line number, " of ", source, so "hello", 7
        // and camera.html give this string.
        assertEquals("hello -- From line 7 of camera.html", ShadowLog.getLogsForTag("WEBAPP").get(0).msg);
    }

    @Test
    public void otherKeysGoToSuper() {
        // An unhandled key returns false and leaves the activity open.
        assertFalse(camera.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(camera.isFinishing());
    }

    @Test
    public void addPalette() throws Exception {
        ShadowLog.clear();
        jsCore.add_palette(add("#ff0000"));
        jsCore.add_palette(add("#00ff00"));
        // This entry has no name; the assertions expect it not to be stored, leaving two.
        jsCore.add_palette("{\"hex\":\"#0000ff\",\"r\":\"0\",\"g\":\"0\",\"b\":\"255\"}");
        idle();
        JSONArray list = palette();
        assertEquals(2, list.length());
        // Newest entry first: the green added second sits at index 0, the first red at index 1.
        assertEquals("#00ff00", list.getJSONObject(0).getString("hex"));
        assertEquals("Red", list.getJSONObject(1).getString("name"));
        assertEquals("255", list.getJSONObject(1).getString("r"));
        assertTrue(adShownOrLoaded());
    }

    @Test
    public void readPalette() {
        RecordingWebView.urls.clear();
        jsCore.read_palette();
        idle();
        // With no palette stored, the empty colorList is passed as an escaped JavaScript string
        // literal, and ply() follows.
        assertEquals("Javascript:read_palette_js(\"{\\\"colorList\\\":[]}\");", RecordingWebView.urls.get(0));
        assertEquals("Javascript:ply();", RecordingWebView.urls.get(1));
    }

    @Test
    public void deletePalette() throws Exception {
        // Three adds, newest first, give [#ff0000, #00ff00, #ff0000].
        jsCore.add_palette(add("#ff0000"));
        jsCore.add_palette(add("#00ff00"));
        jsCore.add_palette(add("#ff0000"));
        idle();
        // Cleared after the adds, so adShownOrLoaded reflects only the delete.
        ShadowLog.clear();
        // Only one match is removed, the newest, leaving [#00ff00, #ff0000], as the next
        // assertions show.
        jsCore.delete_palette("#ff0000");
        idle();
        assertEquals(2, palette().length());
        assertEquals("#00ff00", palette().getJSONObject(0).getString("hex"));
        assertEquals("#ff0000", palette().getJSONObject(1).getString("hex"));
        assertTrue(adShownOrLoaded());

        // An unknown hex removes nothing, so the length stays 2.
        jsCore.delete_palette("#123456");
        idle();
        assertEquals(2, palette().length());
    }

    @Test
    public void clearPalette() throws Exception {
        jsCore.add_palette(add("#ff0000"));
        idle();
        ShadowLog.clear();
        jsCore.clear_palette();
        idle();
        assertEquals("{\"colorList\":[]}", storage.preferences.getString("palette", ""));
        assertTrue(adShownOrLoaded());
    }

    @Test
    public void showMode() {
        // With no stored value, showmode reads as 0.
        jsCore.native_get_showmode();
        idle();
        assertEquals("Javascript:set_showmode('0');", shadowOf(Camera.wvcamera).getLastLoadedUrl());
        jsCore.native_set_showmode(1);
        jsCore.native_get_showmode();
        idle();
        // The mode is stored as an int under "showmode" and read back into the next set_showmode
        // call.
        assertEquals(1, storage.preferences.getInt("showmode", 0));
        assertEquals("Javascript:set_showmode('1');", shadowOf(Camera.wvcamera).getLastLoadedUrl());
    }

    @Test
    public void visitDeveloper() {
        jsCore.visit_developer();
        idle();
        // Read from the application shadow; FLAG_ACTIVITY_NEW_TASK is the flag Android requires
        // when an activity is started from a non-activity context.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.developer.example", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void contactDeveloper() {
        jsCore.contact_developer();
        idle();
        // The newest started comes first.
        Intent send = shadowOf(app).getNextStartedActivity();
        Intent mailto = shadowOf(app).getNextStartedActivity();
        // The earlier-started intent must be a chooser.
        assertEquals(Intent.ACTION_CHOOSER, mailto.getAction());
        assertTrue((send.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The later intent wraps the email intent as EXTRA_INTENT, and its first EXTRA_EMAIL
        // address is checked.
        Intent email = send.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("developer@developer.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void rateTheApp() {
        jsCore.google_play();
        idle();
        // With nothing resolving the market URI, google_play thanks the user and falls back to the
        // https store page.
        assertEquals("Thanks for voting and your support <3", ShadowToast.getTextOfLatestToast());
        assertEquals("https://play.google.com/store/apps/details?id=com.dralanix.spectrum",
                shadowOf(app).getNextStartedActivity().getDataString());

        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        store.activityInfo.applicationInfo = new ApplicationInfo();
        store.activityInfo.applicationInfo.packageName = "com.android.vending";
        // Registering an activity for the market URI makes the next call take the market branch,
        // aimed at that activity's package.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dralanix.spectrum")), store);
        jsCore.google_play();
        idle();
        Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals("market://details?id=com.dralanix.spectrum", market.getDataString());
        assertEquals("com.android.vending", market.getComponent().getPackageName());
    }

    @Test
    public void goToGooglePlay() {
        jsCore.gplaygit();
        idle();
        // Read from the activity shadow, not the application's, because this intent is started on
        // the activity.
        Intent started = shadowOf(camera).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.dralanix.spectrum", started.getDataString());
    }

    @Test
    public void interstitialShownWhenReadyLoadedWhenNot() {
        // onCreate showed the loaded ad; its close loaded the next one.
        assertTrue(camera.mInterstitialAd.isLoaded());
        ShadowLog.clear();
        // With a loaded ad, show() clears loaded and calls onAdClosed at once; the ad being loaded
        // again afterwards shows that the close listener loads the next one.
        camera.showAD();
        assertEquals("SHOWN", ShadowLog.getLogsForTag("TAG").get(0).msg);
        assertTrue(camera.mInterstitialAd.isLoaded());

        // A fresh InterstitialAd has never loaded, so showAD takes its not-loaded branch, which
        // also loads one.
        camera.mInterstitialAd = new InterstitialAd(camera);
        ShadowLog.clear();
        camera.showAD();
        assertEquals("The interstitial wasn't loaded yet.", ShadowLog.getLogsForTag("TAG").get(0).msg);
        assertTrue(camera.mInterstitialAd.isLoaded());
    }

    @Test
    public void cameraPageIsInTheAssets() throws Exception {
        InputStream in = camera.getAssets().open("src/www/main/camera.html");
        // The "\\A" delimiter makes Scanner return the whole stream as one token.
        String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // The native side calls these page functions by name, so the asset must define each of
        // them.
        assertTrue(page.contains("function ply("));
        assertTrue(page.contains("function read_palette_js("));
        assertTrue(page.contains("function set_showmode("));
    }
}
