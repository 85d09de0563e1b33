/*
 * Wraps a list of AlarmLog records for serialization: serialize writes a marker property named
 * AlarmaLogMobile before each record's own properties, and deserialize rebuilds the list with one
 * AlarmLog per incoming node.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;
import java.util.List;

public class AlarmLogList extends Serializable {
    List<AlarmLog> mAlarms;

    public AlarmLogList() {
    }

    public AlarmLogList(List<AlarmLog> alarmLogs){
        mAlarms = alarmLogs;
    }

    /**
     * Returns the live list, not a copy; it is null until a list is set or a record is added.
     */
    public List<AlarmLog> getAlarms() { return mAlarms; }
    public void setAlarms(ArrayList<AlarmLog> alarms) { mAlarms = alarms; }

    public void clear() { if (mAlarms != null) mAlarms.clear(); }
    public void add(AlarmLog alarm) {
        // The list is created lazily, so an instance without a list reports size 0 and isEmpty
        // true until the first add.
        if (mAlarms == null) mAlarms = new ArrayList<>();
        mAlarms.add(alarm);
    }
    public AlarmLog get(int i) { return (mAlarms != null)? mAlarms.get(i) : null;}
    public int size() { return (mAlarms != null)? mAlarms.size() : 0; }
    public boolean isEmpty() { return (mAlarms != null)? mAlarms.isEmpty() : true; }

    @Override
    public void serialize(Serializer serializer, boolean isMainNode) {
        serializer.initData((isMainNode)? "AlarmLogList" : "");
        super.serialize(serializer, isMainNode);
        if (mAlarms != null && !mAlarms.isEmpty()) {
            for (AlarmLog alarm : mAlarms) {
                serializer.addProperty("AlarmaLogMobile", null);
                alarm.serialize(serializer, false);
            }
        }
        serializer.endData(isMainNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        if (nodes != null && !nodes.isEmpty()){
            // A non-empty input replaces any previous list outright; null or empty input leaves
            // the current list as it was. Each node's child list supplies one record's properties.
            mAlarms = new ArrayList<>();
            for (Serializer.SerializedNode node : nodes) {
                AlarmLog alarmLog = new AlarmLog();
                alarmLog.deserialize(node.list);
                mAlarms.add(alarmLog);
            }

        }
    }
}
