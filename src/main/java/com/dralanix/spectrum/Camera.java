/*
 * Hosts a WebView that loads a local camera page, asks for the camera permission and shows
 * interstitial ads. onCreate sets the static storage preferences and editor before the page loads,
 * because the jsframework bridge registered as "jsCore" reads and writes them when page script
 * calls it. The page's ply() function is run from onCreate and again from Client each time a page
 * finishes loading. Palette changes made through the bridge call back into showAD and loadAD, so
 * the ad object created here is shared with the bridge.
 */
package com.dralanix.spectrum;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Camera extends AppCompatActivity {

    /**
     * Assigned again in onCreate once the activity exists.
     */
    public Context cx = this;

    /**
     * Static, so the WebView assigned in onCreate can be reached without a reference to this
     * activity.
     */
    public static WebView wvcamera;

    /**
     * The request is sent with this code but the result is matched against
     * REQUEST_CAMERA_PERMISSION, so the two must stay equal (both 1) for the result to be handled.
     */
    public static final int MY_PERMISSIONS_CAMERA = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 1;
    private static final String[] PERM_CAMERA = {
            Manifest.permission.CAMERA
    };

    public static Camera cam;
    private String TAG = "TEST";

    public InterstitialAd mInterstitialAd;

    private PermissionRequest mPermissionRequest;

    @Override
    @SuppressLint("MissingPermission")
    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cx = this;
        setContentView(R.layout.activity_camera);

        // The request is asynchronous: onCreate carries on setting up the page, and the answer
        // arrives later in onRequestPermissionsResult.
        kamera_izin();

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // Reloading after each close means the next showAD call can find an ad already loaded.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());

            }
        });

        //get all variables and views
        wvcamera = findViewById(R.id.webViewCamera);
        // storage.preferences and storage.editor are static, and jsframework uses them on every
        // call, so they must be set before the page can reach the bridge.
        storage.preferences = getSharedPreferences("data", MODE_PRIVATE);
        storage.editor = storage.preferences.edit();

        storage.device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        //webview component settings
        wvcamera.setWebViewClient(new Client());
        wvcamera.setWebChromeClient(new ChromeClient());

        // API 19 and up uses a hardware layer and 11 to 18 a software layer; below 11 the layer
        // type is left unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // if >= 19
            wvcamera.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) { // if >= 11 && < 19
            wvcamera.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        WebSettings ws = wvcamera.getSettings();
        ws.setJavaScriptEnabled(true); //javascript enabled
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setAllowFileAccess(true);
        ws.setDomStorageEnabled(true);

        ws.setAllowUniversalAccessFromFileURLs(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);

        //web component interface settings
        jsframework jsui = new jsframework(wvcamera, getApplicationContext(), this);

        // Page script reaches the bridge through this name, for example jsCore.read_palette().
        wvcamera.addJavascriptInterface(jsui, "jsCore");

        //long click disabling
        wvcamera.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                return true;
            }
        });

        wvcamera.setLongClickable(false);

        wvcamera.loadUrl("file:///android_asset/src/www/main/camera.html"); //load the UI

        wvcamera.setVisibility(View.VISIBLE);

        // This call can run before camera.html has finished loading, so Client repeats ply() in
        // onPageFinished.
        wvcamera.loadUrl("Javascript:ply();");

        loadAD();
        // loadAd completes asynchronously, so right after loadAD the ad is normally not loaded yet
        // and showAD issues another load instead of showing.
        showAD();
    }

    public void loadAD() {
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial only if a load has completed; otherwise it starts a new load and logs
     * that.
     */
    public void showAD() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            Log.d("TAG", "SHOWN");
        } else {
            loadAD();
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }
    }

    /**
     * Runs the page's ply() each time any page finishes loading in the WebView.
     */
    public class Client extends WebViewClient {
        public void onPageFinished(WebView view, String url) {
            view.loadUrl("Javascript:ply();");
        }
    }

    public class ChromeClient extends WebChromeClient {
        // Grants the page's requested resources only to local file content.
        @Override
        public void onPermissionRequest(final PermissionRequest request) {
            Camera.this.runOnUiThread(new Runnable() {
                @TargetApi(23)
                @Override
                public void run() {
                    if (request.getOrigin().toString().equals("file:///")) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            });
        }

        /**
         * Writes page console output to the log with its source line and file, then defers to the
         * default handling.
         */
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d("WEBAPP", cm.message() + " -- From line "
                    + cm.lineNumber() + " of "
                    + cm.sourceId());
            return super.onConsoleMessage(cm);
        }
    }

    /**
     * Requests the camera permission only when it is not already granted; when granted, nothing
     * happens.
     */
    private void kamera_izin() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERM_CAMERA, MY_PERMISSIONS_CAMERA);
            return;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // A cancelled request gives empty arrays and takes the else branch. Granting closes the
        // activity with a restart hint, while denying also ends the process.
        switch (requestCode) {
            case REQUEST_CAMERA_PERMISSION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Toast.makeText(Camera.this, "Please restart (re-open) the app for full synchronization.", Toast.LENGTH_LONG).show();
                    finish();
                } else {

                    Toast.makeText(Camera.this, "Spectrum App need camera permissions for running", Toast.LENGTH_LONG).show();
                    finish();
                    System.exit(0);
                }
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity and ends the process; all other keys get default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                System.exit(0);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
