/*
 * Stand-in for DBFlow's SQLCondition (not served by any registry): a WHERE condition.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.List;

public interface SQLCondition {
    /** The condition as SQL with a ? for each value; the values are added to args in order. */
    String getQuery(List<String> args);
}
