/*
 * Checked exception thrown by AppUtils.invokeTelephonyMethod when the named TelephonyManager method
 * cannot be called; the message is the method name. UsageStatsFetcher catches it to try the
 * dual-SIM ("Gemini") variant.
 */
package me.galnetra.android.powerstatus;

public class GeminiMethodNotFoundException extends Exception {
    public GeminiMethodNotFoundException(String methodName) {
        super(methodName);
    }
}
