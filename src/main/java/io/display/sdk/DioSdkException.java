package io.display.sdk;

/**
 * Checked exception of an ad's load() and show(Context).
 */
public class DioSdkException extends Exception {
}
