/*
 * Holds a boolean filter as a binary tree whose nodes carry two optional child filters, an array
 * of QueryClause leaves and a logic operator string, and renders it to SQLite WHERE text through
 * toString. fromGroupedFilter copies a GroupedFilter tree recursively into fresh nodes, and
 * toGroupedFilter rebuilds one the other way. A node renders only its children when any child
 * produces text; its own clauses are used only when both children render empty.
 */
package com.obrovio.sqliteprovider.connectors.entities;

import com.obrovio.data.services.entities.Clause;
import com.obrovio.data.services.entities.GroupedFilter;

import java.util.ArrayList;

public class QueryFilter {
    QueryClause clauses[];
    QueryFilter left;
    QueryFilter right;
    String operator;

    public QueryFilter() {
    }

    public QueryFilter(QueryClause clauses[], QueryFilter left,
                       QueryFilter right, String operator) {
        this.clauses = clauses;
        this.left = left;
        this.right = right;
        this.operator = operator;
    }

    public QueryFilter(GroupedFilter groupedFilter) {
        fromGroupedFilter(groupedFilter);
    }

    public QueryClause[] getClauses() {
        return clauses;
    }

    public void setClauses(QueryClause clauses[]) {
        this.clauses = clauses;
    }

    public QueryFilter getLeft() {
        return left;
    }

    public void setLeft(QueryFilter left) {
        this.left = left;
    }

    public QueryFilter getRight() {
        return right;
    }

    public void setRight(QueryFilter right) {
        this.right = right;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    @Override
    public String toString() {
        // Children render first. When both produce text they are parenthesised and joined by this
        // node's operator, with OR when it is unset, giving for example ("a" IS NULL) AND ("b" IS
        // NULL).
        String left = this.left != null ? this.left.toString() : "";
        String right = this.right != null ? this.right.toString() : "";
        if (left.length() > 0 && right.length() > 0) {
            return String.format("(%1$s) %2$s (%3$s)", left, operator != null ? operator
                    : GroupedFilter.LogicFiltersOperators.OR.toString(), right);
        } else if (left.length() > 0 && right.length() == 0) {
            return left;
        } else if (left.length() == 0 && right.length() > 0) {
            return right;
        } else {
            return getClausesExpresion();
        }
    }

    public void fromGroupedFilter(GroupedFilter groupedFilter) {
        fromGroupedFilter(groupedFilter, this);
    }

    /**
     * Fills filter rather than this. Each recursive call gets a new child node, so each level of
     * the source tree gets its own QueryFilter. A null groupedFilter leaves filter unchanged and a
     * null clause list leaves its clauses as they were, while an empty list sets an empty array.
     */
    public void fromGroupedFilter(GroupedFilter groupedFilter, QueryFilter filter) {
        if (groupedFilter != null) {
            // The operator is stored as the enum's toString text, defaulting to OR when the source
            // has none.
            filter.setOperator(groupedFilter.getLogicFiltersOperators() != null ?
                    groupedFilter.getLogicFiltersOperators().toString() : GroupedFilter.LogicFiltersOperators.OR
                    .toString());
            if (groupedFilter.getLeftGrouped() != null) {
                QueryFilter leftFilter = new QueryFilter();
                filter.fromGroupedFilter(groupedFilter.getLeftGrouped(),
                        leftFilter);
                filter.setLeft(leftFilter);
            }
            if (groupedFilter.getRightGrouped() != null) {
                QueryFilter rightFilter = new QueryFilter();
                filter.fromGroupedFilter(groupedFilter.getRightGrouped(),
                        rightFilter);
                filter.setRight(rightFilter);
            }
            if (groupedFilter.getClauses() != null) {
                ArrayList<Clause> clauses = groupedFilter.getClauses();
                if (clauses.size() > 0) {
                    filter.setClauses(new QueryClause[clauses.size()]);
                    for (int c = 0; c < clauses.size(); c++) {
                        filter.getClauses()[c] = new QueryClause(clauses.get(c));
                    }
                } else {
                    filter.setClauses(new QueryClause[0]);
                }
            }
        }
    }

    /**
     * Rebuilds the tree depth-first. A null operator maps to AND, and a non-null one must be a
     * constant name of LogicFiltersOperators or valueOf throws IllegalArgumentException. An empty
     * clause array leaves the GroupedFilter's clauses unset.
     */
    public GroupedFilter toGroupedFilter() {
        GroupedFilter groupedFilter = new GroupedFilter();
        groupedFilter
                .setLogicFiltersOperators(operator != null ? GroupedFilter.LogicFiltersOperators
                        .valueOf(operator)
                        : GroupedFilter.LogicFiltersOperators.AND);
        if (left != null) {
            groupedFilter.setLeftGrouped(left.toGroupedFilter());
        }
        if (right != null) {
            groupedFilter.setRightGrouped(right.toGroupedFilter());
        }
        if (clauses != null && clauses.length > 0) {
            groupedFilter.setClauses(new ArrayList<Clause>());
            for (int c = 0; c < clauses.length; c++) {
                groupedFilter.getClauses().add(clauses[c].toClause());
            }
        }
        return groupedFilter;
    }

    private String getClausesExpresion() {
        // Joins the clauses with the operator padded by spaces and no parentheses, so two clauses
        // under AND give "a" IS NULL AND "b" IS NOT NULL. A null or empty array gives an empty
        // string, which a parent treats like an absent child.
        if (clauses != null && clauses.length > 0) {
            String operator = this.operator != null ? this.operator.toString()
                    : GroupedFilter.LogicFiltersOperators.OR.toString();
            StringBuilder clauses = new StringBuilder();
            for (int c = 0; c < this.clauses.length; c++) {
                if (c > 0) {
                    clauses.append(" ");
                    clauses.append(operator);
                    clauses.append(" ");
                }
                clauses.append(this.clauses[c].toString());

            }
            return clauses.toString();
        } else {
            return "";
        }
    }
}
