/*
 * Stand-in for DBFlow's IProperty (not served by any registry): a column, or a method over columns,
 * as SQL text.
 */
package com.raizlabs.android.dbflow.sql.language.property;

public interface IProperty {
    String getQuery();
}
