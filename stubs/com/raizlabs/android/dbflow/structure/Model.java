/*
 * Stand-in for DBFlow's Model (not served by any registry): the type of a stored row.
 */
package com.raizlabs.android.dbflow.structure;

public interface Model {
}
