/*
 * Stand-in for DBFlow's ConditionGroup (not served by any registry): conditions joined by AND.
 */
package com.raizlabs.android.dbflow.sql.language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConditionGroup implements SQLCondition {
    private final List<SQLCondition> conditions = new ArrayList<>();

    public static ConditionGroup clause(SQLCondition... conditions) {
        ConditionGroup group = new ConditionGroup();
        group.conditions.addAll(Arrays.asList(conditions));
        return group;
    }

    public ConditionGroup and(SQLCondition condition) {
        conditions.add(condition);
        return this;
    }

    @Override
    public String getQuery(List<String> args) {
        // Values go into args behind ? marks, unlike DBFlow's ConditionGroup, which writes them
        // into the SQL text.
        StringBuilder query = new StringBuilder("(");
        for (SQLCondition condition : conditions) {
            query.append(query.length() > 1 ? " AND " : "").append(condition.getQuery(args));
        }
        return query.append(")").toString();
    }
}
