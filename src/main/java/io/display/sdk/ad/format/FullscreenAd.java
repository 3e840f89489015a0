/*
 * Empty marker type; InteractiveAd and RewardedVideoAd implement it as full-screen formats.
 */
package io.display.sdk.ad.format;

public interface FullscreenAd {
}
