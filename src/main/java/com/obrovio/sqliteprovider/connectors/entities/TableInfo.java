/*
 * Keeps a table's columns as an ordered list backed by an ArrayList, forwarding get, size and add
 * to it. containsColumnName is a linear, case-sensitive name match, and calls AbstractList leaves
 * unimplemented, such as set and remove, throw UnsupportedOperationException.
 */
package com.obrovio.sqliteprovider.connectors.entities;

import java.util.AbstractList;
import java.util.ArrayList;

public class TableInfo extends AbstractList<ColumnInfo> {

    private ArrayList<ColumnInfo> columns = new ArrayList<ColumnInfo>();

    @Override
    public ColumnInfo get(int loc) {
        return columns.get(loc);
    }

    @Override
    public int size() {
        return columns.size();
    }

    @Override
    public boolean add(ColumnInfo object) {
        return columns.add(object);
    }

    public boolean containsColumnName(String name) {
        for (ColumnInfo column : columns) {
            if (column.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }
}
