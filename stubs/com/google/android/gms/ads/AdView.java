// Stand-in for AdMob's ad view, which can't be had here: a type only, since nothing calls it.
package com.google.android.gms.ads;

/**
 * Unlike AdMob's AdView, not a View.
 */
public class AdView {
}
