/*
 * Turns one filter condition (a column name, an operator and a string value) into a fragment of
 * SQLite WHERE text, and converts to and from the shared Clause entity. toString picks a builder
 * by operator. For the comparison operators, getFieldValueByType inspects the value to choose
 * numeric, date or text rendering of both sides. Column names are wrapped by quoteIdentifier and
 * text literals have single quotes doubled. An unset or unlisted operator renders as an empty
 * string, and value must be non-null for every operator except IsNull and IsNotNull.
 */
package com.obrovio.sqliteprovider.connectors.entities;

import com.obrovio.data.services.entities.Clause;
import com.obrovio.data.services.entities.Clause.ClausureOperators;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;

public class QueryClause {

    String field;
    ClausureOperators operator;
    String value;

    /**
     * SQL operator text looked up by the operator's ordinal in getExpresion, so its order has to
     * match the declaration order of ClausureOperators. Only entries for the six comparison
     * operators are read, because the LIKE, IN and NULL forms are written out by their own
     * builders.
     */
    static final String[] OPERATOR_STRINGS = { ">", "<", "=", "LIKE", "LIKE",
            "LIKE", "NOT LIKE", "NOT LIKE", "NOT LIKE", "<=", ">=", "<>", "IN",
            "NOT IN", "IS NULL", "IS NOT NULL" };

    public QueryClause() {
    }

    public QueryClause(String field, ClausureOperators operator, String value) {
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public QueryClause(Clause clause) {
        fromClause(clause);
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public ClausureOperators getOperator() {
        return operator;
    }

    public void setOperator(ClausureOperators operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // The six comparison operators share one renderer, and the LIKE variants differ only in
        // which side of the value gets a % wildcard; a null operator matches no branch and falls
        // through to the empty string.
        if (operator == ClausureOperators.Greater
                || operator == ClausureOperators.GreaterOrEqual
                || operator == ClausureOperators.Less
                || operator == ClausureOperators.LessOrEqual
                || operator == ClausureOperators.Equal
                || operator == ClausureOperators.NotEqual) {
            return getExpresion();
        } else if (operator == ClausureOperators.Like) {
            return getLikeExpression(true, true);
        } else if (operator == ClausureOperators.NotLike) {
            return getNotLikeExpression(true, true);
        } else if (operator == ClausureOperators.StartsLike) {
            return getLikeExpression(true, false);
        } else if (operator == ClausureOperators.StartsNotLike) {
            return getNotLikeExpression(true, false);
        } else if (operator == ClausureOperators.EndsLike) {
            return getLikeExpression(false, true);
        } else if (operator == ClausureOperators.EndsNotLike) {
            return getNotLikeExpression(false, true);
        } else if (operator == ClausureOperators.In) {
            return getInExpresion();
        } else if (operator == ClausureOperators.NotIn) {
            return getNotInExpresion();
        } else if (operator == ClausureOperators.IsNull) {
            return getIsNullExpresion();
        } else if (operator == ClausureOperators.IsNotNull) {
            return getIsNotNullExpresion();
        }
        return "";
    }

    /**
     * Copies the three fields from the Clause as they are, with no validation; toClause is the
     * reverse and builds a new Clause from the same three values.
     */
    public void fromClause(Clause clause) {
        field = clause.getField();
        operator = clause.getOperator();
        value = clause.getValue();
    }

    public Clause toClause() {
        return new Clause(field, operator, value);
    }

    private String getExpresion() {
        // op is whatever OPERATOR_STRINGS holds at this ordinal, so for a numeric value 42 on
        // field age the result reads CAST("age" AS NUMERIC) <op> '42'.
        String op = OPERATOR_STRINGS[operator.ordinal()];
        String[] valueField = getFieldValueByType();
        return String.format("%1$s %2$s %3$s", valueField[0], op, valueField[1]);
    }

    /**
     * The first flag appends a trailing % and the second prepends a leading one, so StartsLike
     * (true, false) on value ab renders "name" LIKE 'ab%' and Like (true, true) renders '%ab%'. %%
     * is the format escape for a literal %, and the value is passed as a format argument, so a %
     * inside it is not read as a directive.
     */
    private String getLikeExpression(boolean endsWith, boolean startsWith) {
        return String.format("%1$s LIKE '" + (startsWith ? "%%" : "")
                + "%2$s" + (endsWith ? "%%" : "") + "'", quoteIdentifier(field),
                value.replace("'", "''"));
    }

    /**
     * Same wildcard placement as getLikeExpression, producing NOT LIKE instead.
     */
    private String getNotLikeExpression(boolean endsWith, boolean startsWith) {
        return String.format("%1$s NOT LIKE '" + (startsWith ? "%%" : "")
                + "%2$s" + (endsWith ? "%%" : "") + "'", quoteIdentifier(field),
                value.replace("'", "''"));
    }

    private String getInExpresion() {
        String values = getInValues();
        return String.format("%1$s IN (%2$s)", quoteIdentifier(field), values);
    }

    private String getNotInExpresion() {
        String values = getInValues();
        return String.format("%1$s NOT IN (%2$s)", quoteIdentifier(field), values);
    }

    private String getIsNullExpresion() {
        return String.format("%1$s IS NULL", quoteIdentifier(field));
    }

    private String getIsNotNullExpresion() {
        return String.format("%1$s IS NOT NULL", quoteIdentifier(field));
    }

    /**
     * Splits the comma-separated value into quoted literals, so a,b'c becomes 'a','b''c'. Items
     * are not trimmed, so spaces after commas stay inside the literals, and an empty value yields
     * a single ''. The final deleteCharAt drops the trailing comma left by the loop.
     */
    private String getInValues() {
        StringBuilder valuesStringBuilder = new StringBuilder();
        String[] listItems = value.split(",");
        for (String listItem : listItems) {
            valuesStringBuilder.append("'");
            valuesStringBuilder.append(listItem.replace("'", "''"));
            valuesStringBuilder.append("',");
        }
        valuesStringBuilder.deleteCharAt(valuesStringBuilder.length() - 1);
        return valuesStringBuilder.toString();
    }

    private String[] getFieldValueByType() {
        // Any value Double.parseDouble accepts, including forms like 1e3, is compared numerically.
        // Otherwise a dd/MM/yyyy date with an optional HH:mm:ss time is compared as a datetime,
        // and anything else as text. Index 0 of the result is the column side and index 1 the
        // value side.
        try {
            Double.parseDouble(value);
            return new String[] { getFieldNumeric(), getValueNumeric() };
        } catch (NumberFormatException ex1) {

            if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$",
                    value)
                    || Regex.validate("^\\d{2}/\\d{2}/\\d{4}$", value)) {
                return new String[] { getFieldDatetime(), getValueDatetime() };
            } else {
                return new String[] { getFieldText(), getValueText() };
            }
        }
    }

    /**
     * Double-quotes an identifier for SQLite and doubles any embedded double quote, so a"b becomes
     * "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    private String getFieldText() {
        return quoteIdentifier(field);
    }

    private String getValueText() {
        return "'" + value.replace("'", "''") + "'";
    }

    private String getFieldNumeric() {
        // Casting the column gives it NUMERIC affinity, so SQLite converts the quoted literal on
        // the other side to a number and the comparison is numeric rather than textual.
        return "CAST(" + quoteIdentifier(field) + " AS NUMERIC)";
    }

    private String getValueNumeric() {
        return "'" + value.replace("'", "''") + "'";
    }

    private String getFieldDatetime() {
        // Rebuilds a column stored as dd/MM/yyyy HH:mm:ss into ISO order so datetime() can parse
        // it: characters 7-10 are the year, 4-5 the month, 1-2 the day, and 11-19 the space plus
        // time. A date-only column yields an empty time part.
        return String
                .format("datetime(substr(%1$s,7,4)||'-'||substr(%1$s,4,2)||'-'||substr(%1$s,1,2)||substr(%1$s,11,9))",
                        quoteIdentifier(field));
    }

    private String getValueDatetime() {
        // Converts the literal to the same ISO layout the column side produces, using the time
        // pattern when it matches and the date-only one otherwise. No quote escaping is applied
        // here, because the matched patterns admit only digits, slashes, colons and a space.
        String v = value;
        if (Regex.validate("^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$", v)) {
            v = DateTime
                    .convertDateTime(value, "dd/MM/yyyy HH:mm:ss",
                            "yyyy-MM-dd HH:mm:ss");
        } else if (Regex.validate("^\\d{2}/\\d{2}/\\d{4}$", value)) {
            v = DateTime.convertDateTime(value, "dd/MM/yyyy", "yyyy-MM-dd");
        }
        return "datetime('" + v + "')";
    }
}
