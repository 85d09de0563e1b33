package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a list of vehicle position information
 *
 */
public class PositionInfoList extends Serializable {

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    List<PositionInfo> mPositions;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public PositionInfoList() {
    }

    public PositionInfoList(List<PositionInfo> positions) {
        mPositions = positions;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    public List<PositionInfo> getPositions() {
        return mPositions;
    }

    public void setPositions(ArrayList<PositionInfo> positions) {
        mPositions = positions;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Removes all elements
     */
    public void clear() {
        if (mPositions != null)
            mPositions.clear();
    }

    /**
     * Add a new position information to the list
     * @param item position information
     */
    public void add(PositionInfo item) {
        if (mPositions == null)
            mPositions = new ArrayList<PositionInfo>();
        mPositions.add(item);
    }

    /**
     * Returns the position information at a certain position from the list
     * @param index list's position
     * @return position information
     */
    public PositionInfo get (int index) {
        return mPositions != null ? mPositions.get(index) : null;
    }

    /**
     * Returns the size of the list of position information
     * @return the size of the list
     */
    public int size() {
        return mPositions != null ? mPositions.size() : 0;
    }

    /**
     * Checks whether the list is empty
     * @return true if the list is empty, otherwise false
     */
    public boolean isEmpty() {
        return mPositions != null ? mPositions.isEmpty() : true;
    }

    @Override
    public void serialize(Serializer serializer, boolean root) {
        serializer.initData(root ? "PositionInfoList" : "");
        super.serialize(serializer, root);

        if (mPositions != null && !mPositions.isEmpty()) {
            for (PositionInfo item : mPositions) {
                serializer.addProperty("SetPositionInfo", null);
                item.serialize(serializer, false);
            }
        }

        serializer.endData(root);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> values) {
        if (values != null && !values.isEmpty()) {
            mPositions = new ArrayList<PositionInfo>();
            for (Serializer.SerializedNode child: values) {
                PositionInfo info = new PositionInfo();
                info.deserialize(child.list);
                mPositions.add(info);
            }
        }
    }
}
