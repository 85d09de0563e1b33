/*
 * Holds a named, ordered list of EntityRow objects and supports adding, reading, clearing, cloning
 * and printing them. serialize writes each row without its own root element. clone builds a new
 * list of row clones, so the copy's rows can change without touching the original's.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Entity implements ISerializable, Cloneable {
    String mName;
    ArrayList<EntityRow> mRows;

    public Entity() {
        mRows = new ArrayList<>();
    }

    public Entity(String name, ArrayList<EntityRow> rows) {
        // The given list is kept by reference, so later changes to it show up in this entity; a
        // null list stays null until addRow.
        mRows = rows;
        mName = name;
    }

    public Entity(String name) {
        mName = name;
        mRows = new ArrayList<EntityRow>();
    }

    public ArrayList<EntityRow> getRows() {
        return mRows;
    }

    public void setRows(ArrayList<EntityRow> rows) {
        mRows = rows;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void addRow(EntityRow row) {
        // The list is created here when a constructor or setRows left it null.
        if (mRows == null) {
            mRows = new ArrayList<EntityRow>();
        }

        mRows.add(row);
    }

    public void clearRows() {
        if (mRows != null) {
            mRows.clear();
        }
    }

    public EntityRow getRowAt(int index) {
        // Throws IndexOutOfBoundsException for an index outside the list; returns null only when
        // there is no list.
        return (mRows != null) ? mRows.get(index) : null;
    }

    public int getRowsSize(int index) {
        return (mRows != null) ? mRows.size() : 0;
    }

    @Override
    public void serialize(Serializer serializer, boolean createRoot) {
        serializer.initData((createRoot) ? "Entity" : "");

        if (mRows != null) {
            for (EntityRow row : mRows) {
                row.serialize(serializer, false);
            }
        }

        serializer.endData(createRoot);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
    }

    @Override
    public Entity clone() {
        Entity result = new Entity();

        try {
            // super.clone copies fields by reference, so the rows list is then replaced with one
            // holding a clone of each row.
            result = (Entity) super.clone();
            ArrayList<EntityRow> rows = new ArrayList<>();
            for (EntityRow row : mRows)
                rows.add(row.clone());
            result.setRows(rows);
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            result = this;
        }

        return result;
    }

    @Override
    public String toString() {
        // For example, name Users with rows r1 and r2 gives "Users - r1" and a line break, then "
        // - r2" and another line break.
        StringBuilder rovString = new StringBuilder(mName != null ? mName : "");

        if (mRows != null && mRows.size() > 0) {
            for (EntityRow row : mRows) {
                rovString.append(" - ");
                rovString.append(row.toString());
                rovString.append("\n");
            }
        }

        return rovString.toString();
    }
}
