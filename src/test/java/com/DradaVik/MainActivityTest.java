/*
 * Robolectric tests that start MainActivity through its package launch intent and check how it
 * behaves. Each test turns the camera flash feature on or off before the activity is built. The
 * tests call the object registered under "JSInterface" the way the page's JavaScript would.
 * Blinking runs on activity.discoThread, so torch and release checks are polled with await rather
 * than asserted at once. The tests also cover link routing, back navigation, the Close menu item
 * and pausing, reading WebView state through shadows.
 */
package com.DradaVik;

import static android.hardware.Camera.Parameters.FLASH_MODE_OFF;
import static android.hardware.Camera.Parameters.FLASH_MODE_TORCH;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Process;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The asset page the activity must load; the link tests add fragments to it so the links stay
     * within the app.
     */
    private static final String PAGE = "file:///android_asset/index.html";

    /** Starts the launcher's activity on a device with or without a camera flash. */
    private static ActivityController<MainActivity> launch(boolean flash) {
        Context app = RuntimeEnvironment.getApplication();
        // Set before the activity is built so the feature is already in place. With false,
        // turnOnFlash leaves cam and discoThread null.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, flash);
        // Building from the launch intent gives ACTION_MAIN, which the start test checks.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    private static WebView webView(MainActivity activity) {
        return activity.findViewById(R.id.webview);
    }

    /** The bridge that the page's JavaScript reaches. */
    private static JsInterface bridge(MainActivity activity) {
        // If the activity registered under another name, this returns null and the cast still
        // passes, so bridge calls then throw NullPointerException.
        return (JsInterface) shadowOf(webView(activity)).getJavascriptInterface("JSInterface");
    }

    /**
     * Polls up to 500 times, 10 ms apart, so it waits about 5 seconds at most. The last assert
     * fails the test if the condition never held.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static boolean torch(Camera cam, String mode) {
        // Reads the mode from the camera's current parameters, so it sees what the blink thread
        // last applied. Calling equals on the expected mode avoids a throw when the camera has no
        // mode set.
        return mode.equals(cam.getParameters().getFlashMode());
    }

    @Test
    public void startShowsThePageFullBrightWithTheBridge() throws Exception {
        // setup() also resumes the activity, which hands on to the ad stand-in.
        MainActivity activity = launch(false).get();
        assertEquals(Intent.ACTION_MAIN, activity.getIntent().getAction());
        WebView webView = webView(activity);
        assertEquals(PAGE, shadowOf(webView).getLastLoadedUrl());
        // open throws if index.html is not packaged, so this checks the asset exists, not just the
        // URL.
        activity.getAssets().open("index.html").close();
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        WindowManager.LayoutParams window = activity.getWindow().getAttributes();
        // A non-zero masked value means keep-screen-on is set. A brightness of 1f is the maximum.
        assertNotEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(1f, window.screenBrightness, 0f);
        assertNotNull(bridge(activity));
    }

    @Test
    public void strobeOnBlinksTheTorchAndASecondCallChangesOnlyTheRate() throws Exception {
        MainActivity activity = launch(true).get();
        bridge(activity).turnOnFlash(20);
        // Taken before the second call so the test can show that call reuses the same camera and
        // thread.
        Camera cam = activity.cam;
        Thread blink = activity.discoThread;
        await(() -> torch(cam, FLASH_MODE_TORCH));
        // Seeing TORCH and then OFF shows the thread toggles the torch rather than switching it on
        // once.
        await(() -> torch(cam, FLASH_MODE_OFF));

        bridge(activity).turnOnFlash(40);
        // flashTime is static, so a second turnOnFlash only changes the rate the running thread
        // uses.
        assertEquals(40, MainActivity.flashTime);
        assertSame(cam, activity.cam);
        assertSame(blink, activity.discoThread);
        activity.turnOnOffFlash(40, true);
    }

    @Test
    public void strobeOnWithoutAFlashDoesNothing() {
        MainActivity activity = launch(false).get();
        bridge(activity).turnOnFlash(20);
        assertNull(activity.cam);
        assertNull(activity.discoThread);
    }

    @Test
    public void strobeOffStopsTheBlinkThenReleasesTheCameraOnce() throws Exception {
        MainActivity activity = launch(true).get();
        // With no strobe started, this returns an empty string, and it returns the same again
        // after a stop.
        assertEquals("", activity.turnOnOffFlash(20, true));

        bridge(activity).turnOnFlash(20);
        Camera cam = activity.cam;
        Thread blink = activity.discoThread;
        bridge(activity).turnOffFlash(20);
        // The release happens on the blink thread, so it is polled, and the thread must be dead
        // once it ends.
        await(() -> shadowOf(cam).isReleased());
        assertFalse(blink.isAlive());
        assertEquals("", activity.turnOnOffFlash(20, true));

        bridge(activity).turnOnFlash(20);
        Camera again = activity.cam;
        // A new Camera after a restart shows the released one is not reused.
        assertNotSame(cam, again);
        await(() -> torch(again, FLASH_MODE_OFF));
        await(() -> torch(again, FLASH_MODE_TORCH));
        activity.turnOnOffFlash(20, true);
    }

    @Test
    public void appLinksLoadInTheSameViewWithOrWithoutANetworkOthersInTheBrowser() {
        MainActivity activity = launch(false).get();
        WebView webView = webView(activity);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "#a"));
        assertEquals(PAGE + "#a", shadowOf(webView).getLastLoadedUrl());

        // A null active network makes the device look offline, yet the app link still loads in
        // place.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, PAGE + "#b"));
        assertEquals(PAGE + "#b", shadowOf(webView).getLastLoadedUrl());

        // An outside page opens in the browser, away from the flash bridge.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/"));
        // The URL is unchanged, so the outside link did not load in the WebView.
        assertEquals(PAGE + "#b", shadowOf(webView).getLastLoadedUrl());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/", browser.getDataString());
    }

    @Test
    public void backGoesBackInTheHistoryThenFinishes() {
        MainActivity activity = launch(false).get();
        WebView webView = webView(activity);
        shadowOf(webView).pushEntryToHistory(PAGE);
        // Two entries allow one step back. The first press calls goBack, and the second finds no
        // history left and finishes.
        shadowOf(webView).pushEntryToHistory(PAGE + "#a");
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closeInTheMenuEndsTheProcess() {
        MainActivity activity = launch(false).get();
        Menu menu = new RoboMenu(activity);
        // The menu must be built first so that item 0, the Close item, exists.
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.getItem(0));
        // ShadowProcess records killProcess instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void pauseStopsTheBlinkReleasesTheCameraAndEndsTheProcess() throws Exception {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();
        bridge(activity).turnOnFlash(20);
        Camera cam = activity.cam;
        Thread blink = activity.discoThread;

        // The pause alone releases the camera and kills the process, which is checked at once. The
        // thread's end is polled because it stops on its own.
        controller.pause();
        assertTrue(shadowOf(cam).isReleased());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        await(() -> !blink.isAlive());
    }
}
