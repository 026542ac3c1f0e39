/*
 * Stand-in for DBFlow's DatabaseHolder (not served by any registry): each database under its own
 * class and under the classes of its models.
 */
package com.raizlabs.android.dbflow.config;

import java.util.HashMap;
import java.util.Map;

public class DatabaseHolder {
    final Map<Class<?>, DatabaseDefinition> databases = new HashMap<>();
}
