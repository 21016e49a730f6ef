/*
 * Exposes two flash calls to page JavaScript. turnOnFlash starts blinking on the calling thread.
 * turnOffFlash runs the stop on a new thread, because stopping waits for the blink thread to
 * finish.
 */
package com.DradaVik;

import android.webkit.JavascriptInterface;

public class JsInterface {

    private MainActivity context;
    private Thread threadWork = null;

    public JsInterface(MainActivity _context) {
        context = _context;
    }

    @JavascriptInterface
    public void turnOnFlash(int t) {
        context.turnOnOffFlash(t, false);
    }

    @JavascriptInterface
    public void turnOffFlash(final int t) {
        threadWork = new Thread()
        {
            @Override
            public void run() {
                context.turnOnOffFlash(t, true);
            }
        };
        threadWork.start();
    }
}
