/*
 * Stand-in for the Play licensing library's Policy (not served by any registry): what decides a
 * licence check.
 */
package com.google.android.vending.licensing;

public interface Policy {
    int NOT_LICENSED = 0x0231;
}
