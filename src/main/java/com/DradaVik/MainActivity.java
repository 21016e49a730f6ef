/*
 * Hosts a keep-screen-on WebView that loads the bundled index.html and gives its scripts a bridge
 * for blinking the camera flash. turnOnOffFlash opens the camera and starts discoThread, which
 * switches torch mode on and off with a period taken from flashTime until stopThreadFlag is set.
 * Its stop path sets that flag, waits for the thread to end and releases the camera. The method is
 * synchronized, so start and stop calls from the bridge and from onPause run one at a time.
 * onPause stops any blinking, releases the camera and ends the process.
 */
package com.DradaVik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.ads.AdView;
import com.startapp.android.publish.StartAppAd;

public class MainActivity extends myTrackedActivity {

    private WebView webView;
    private String curUrl = "file:///android_asset/index.html";
    /**
     * The blink thread reads this before every sleep, so a new value changes the speed of a
     * running blink. Each half cycle is ten sleeps of flashTime/10 ms, so 500 gives about 500 ms
     * on and 500 ms off.
     */
    public static volatile int flashTime = 0;
    public boolean closeApp = false;
    public Activity curActivity = this;
    public Thread discoThread = null;
    private AdView adView;
    private StartAppAd startAppAd = new StartAppAd(this);
    Camera cam = null;
    /**
     * This is true from a start until the stop path releases the camera, so a second start is
     * ignored.
     */
    volatile boolean isFlashOn = false;
    float originalScreenBrightness = 0;
    /**
     * This is volatile so the blink thread sees it; the thread checks it after every short sleep.
     */
    volatile boolean stopThreadFlag = false;

    @SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StartAppAd.init(this, "YOUR_DEVELOPER_ID", "YOUR_APP_ID");

        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Keeps the previous brightness value and writes full brightness into the window
        // attributes object.
        WindowManager.LayoutParams layout = getWindow().getAttributes();
        originalScreenBrightness=layout.screenBrightness;
        layout.screenBrightness = 1F;

        CookieManager.getInstance().setAcceptCookie(true);
        webView = this.findViewById(R.id.webview);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);
        String databasePath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(databasePath);
        JsInterface jsInterface = new JsInterface(this);
        // Page scripts reach the bridge through this global name, for example
        // JSInterface.turnOnFlash(500).
        webView.addJavascriptInterface(jsInterface, "JSInterface");
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        webView.setWebViewClient(new WebViewClient() {

            // Only the app's own pages load in this WebView, which has the flash bridge; any other
            // link opens in the browser.
            public boolean shouldOverrideUrlLoading(WebView wView, String url) {

                if (!url.startsWith("file:///android_asset/")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
                else if (!isNetworkAvailable()) {
                    wView.loadUrl(url);
                }
                else {
                    wView.loadUrl(url);
                }
                // Returning true stops the WebView's own loading, so asset URLs load only through
                // the explicit loadUrl calls above.
                return true;
            }
        });

        // The bundled page is loaded whether or not a network is present.
        if (!isNetworkAvailable()) {
            webView.loadUrl(curUrl);
        }
        else {
            webView.loadUrl(curUrl);
        }
    }

    /**
     * Returns "" when a request is ignored: a stop while a stop has already run or the flash is
     * off, or a start while it is on. Otherwise it returns "Flash", including on devices without a
     * flash.
     */
    public synchronized String turnOnOffFlash(int t, boolean turnOff) {
        // This is set before any early return, so a start while blinking still changes the running
        // thread's period.
        flashTime = t;

        if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
            if(turnOff) {
                if(stopThreadFlag) {
                    return "";
                }
                else if(isFlashOn) {
                    stopThreadFlag = true;

                    // Polls every t ms while holding the activity lock. The blink thread exits
                    // within about flashTime/10 ms of seeing the flag.
                    while (discoThread.isAlive()) {
                        try {
                            Thread.sleep(t);
                        }
                        catch (InterruptedException e){e.printStackTrace();}
                    }

                    // The camera is released only after the thread has stopped calling
                    // getParameters and setParameters on it.
                    isFlashOn = false;
                    cam.stopPreview();
                    cam.release();
                }
                else { return ""; }
            }
            else {
                if (cam != null) {
                    if (isFlashOn) { return ""; }
                    else { cam = Camera.open(); }
                }
                else { cam = Camera.open(); }

                // The flag is cleared before the thread starts; otherwise the new thread would
                // exit at once after an earlier stop.
                stopThreadFlag = false;
                isFlashOn = true;

                discoThread = new Thread() {
                    @Override
                    public void run() {
                        int i;
                        while (!stopThreadFlag) {
                            Camera.Parameters p = cam.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            cam.setParameters(p);

                            for (i = 0; i < 10; i++) {
                                try {
                                    Thread.sleep(flashTime/10);
                                    // Checking after each tenth of the half cycle keeps the stop
                                    // delay short even when the period is long.
                                    if(stopThreadFlag) return;
                                }
                                catch (InterruptedException e){
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            p = cam.getParameters();
                            p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            cam.setParameters(p);

                            for (i = 0; i < 10; i++) {
                                try {
                                    Thread.sleep(flashTime/10);
                                    if(stopThreadFlag) return;
                                }
                                catch (InterruptedException e){e.printStackTrace(); break;}
                            }
                        }
                    }
                };
                discoThread.start();
            }
        }
        return "Flash";
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // This is true whenever there is an active network info object, without checking whether
        // it is connected.
        return activeNetworkInfo != null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String menuItemTitle = item.getTitle().toString();
        // The item is matched by its title text, not by its id.
        if(menuItemTitle.equals("Close")) {
            closeApp = true;
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        if(discoThread != null) {
            stopThreadFlag = true;
            // The interrupt wakes the thread from its sleep, so the join below returns promptly.
            discoThread.interrupt();
            // The camera is released only after the blink thread has stopped using it.
            try { discoThread.join(); } catch (InterruptedException e) { e.printStackTrace(); }
        }
        // Waits for a stop that JsInterface runs on its own thread and that releases the camera too.
        synchronized (this) {
            if(isFlashOn) {
                cam.stopPreview();
                cam.release();
            }
        }
        turnOnOffFlash(100, true);
        // The process ends on every pause, so the activity starts fresh when the user returns.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the resume event on to the ad object.
        startAppAd.onResume();
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView history first. Only when no history is left does the ad
        // object see the back press, followed by the default handling.
        if(!webView.canGoBack()) {
            startAppAd.onBackPressed();
            super.onBackPressed();
        }
        else {
            webView.goBack();
        }
    }
}
