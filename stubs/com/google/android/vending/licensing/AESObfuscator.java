/*
 * Stand-in for the Play licensing library's AESObfuscator (not served by any registry): it only
 * holds what it is built from, since the stand-in licence server keeps no licence to obfuscate.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
