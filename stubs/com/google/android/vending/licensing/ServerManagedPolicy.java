/*
 * Stand-in for the Play licensing library's ServerManagedPolicy (not served by any registry): the
 * stand-in licence server always refuses, so there is no server answer to keep.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }
}
