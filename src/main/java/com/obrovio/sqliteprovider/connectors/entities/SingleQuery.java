package com.obrovio.sqliteprovider.connectors.entities;

public class SingleQuery {

    public static class WhereClause {
        String field;
        String operator;
        String value;
        String logicOperator;

        public String getField() {
            return field;
        }

        public String getOperator() {
            return operator;
        }

        public String getValue() {
            return value;
        }

        public String getLogicOperator() {
            return logicOperator;
        }
    }

    String tableName;
    String[] fields;
    WhereClause[] whereClause;
    String[] groupBy;
    String[] orderBy;
    int[] limit;
    QueryFilter filter;

    public String getTableName() {
        return tableName;
    }

    public String[] getFields() {
        return fields;
    }

    public WhereClause[] getWhereClause() {
        return whereClause;
    }

    public String[] getGroupBy() {
        return groupBy;
    }

    public String[] getOrderBy() {
        return orderBy;
    }

    public int[] getLimit() {
        return limit;
    }

    public QueryFilter getFilter() {
        return filter;
    }
}
