package com.zensadex.beaconstac.models;

/**
 * Base of the SDK's models. The table models describe their columns as two parallel arrays of
 * names and types, which this class turns into a column list.
 */
public abstract class ModelBase {

    /**
     * Builds the column list only, without CREATE TABLE or parentheses, for example
     * "_id INTEGER PRIMARY KEY, rule_id INTEGER". Index i of columns goes with index i of types.
     */
    protected static String buildCreateString(String[] columns, String[] types) {
        StringBuilder query = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i != 0) {
                query.append(", ");
            }
            query.append(columns[i] + " " + types[i]);
        }
        return query.toString();
    }
}
