// Plain stand-in for the legacy Google AdMob SDK (com.google.ads), which can't be had: only the
// members this project calls.
package com.google.ads;

/**
 * A loaded or loading ad.
 */
public interface Ad {
}
