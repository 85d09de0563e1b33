/*
 * Holds one alarm record tied to a vehicle (alarm and level references, vehicle UID, fire date,
 * X/Y coordinates, details text and a config string) and converts it to and from the Serializer
 * node format. serialize emits a fixed set of named properties and deserialize matches incoming
 * nodes by those same names, so the two must be changed together. Dates pass through the DateTime
 * helpers on the way out and back. The config string is Base64-encoded on write and decoded on
 * read when it looks encoded.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.Base64Helper;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class AlarmLog extends Serializable {
    /**
     * Fallback date, used as the field's initial value and whenever an incoming FechaDisparo node
     * carries a null value.
     */
    final String MIN_DATETIME = "01/01/1970 00:00:00";

    int mAlarm;
    int mLevel;
    long mUIDVehicle;
    String mFireDate = MIN_DATETIME;
    double mXCoord = 0, mYCoord = 0;
    String mDetails = "";
    String mConfig = "";

    public AlarmLog() {    }

    /**
     * Assigns each argument as given; nothing is validated or defaulted here.
     */
    public AlarmLog(int alarm, int level, long UIDVehicle, String fireDate, double xCoord, double yCoord, String details, String cfg) {
        mAlarm = alarm;
        mLevel = level;
        mUIDVehicle = UIDVehicle;
        mFireDate = fireDate;
        mXCoord = xCoord;
        mYCoord = yCoord;
        mDetails = details;
        mConfig = cfg;
    }

    public int getAlarm() { return mAlarm; }
    public void setAlarm(int alarm) { mAlarm = alarm; }

    public int getLevel() { return mLevel; }
    public void setLevel(int level) { mLevel = level; }

    public long getUIDVehicle() { return mUIDVehicle; }
    public void setUIDVehicle(long UIDVehicle) { mUIDVehicle = UIDVehicle; }

    public String getFireDate() { return mFireDate; }
    public void setFireDate(String fireDate) { mFireDate = fireDate; }

    public double getXCoord() { return mXCoord; }
    public void setXCoord(double xCoord) { mXCoord = xCoord; }

    public double getYCoord() { return mYCoord; }
    public void setYCoord(double yCoord) { mYCoord = yCoord; }

    public String getDetails() { return mDetails; }
    public void setDetails(String details) { mDetails = details; }

    public String getConfig() { return mConfig; }
    public void setConfig(String config) { mConfig = config; }

    @Override
    public void serialize(Serializer serializer, boolean isMainNode) {
        // A main node opens under the AlarmaLogMobile tag; as a child (AlarmLogList passes false)
        // it opens with an empty name, and endData receives the same flag. Properties follow in
        // character-code order of their names, which is why lowercase cfg comes after YCoord.
        serializer.initData((isMainNode)? "AlarmaLogMobile" : "");
        super.serialize(serializer, isMainNode);
        serializer.addProperty("Detalles", this.mDetails);
        serializer.addProperty("FechaDisparo", DateTime.getNETDateTime(mFireDate));
        serializer.addProperty("XCoord", String.valueOf(mXCoord));
        serializer.addProperty("YCoord", String.valueOf(mYCoord));
        // A null config is sent as an empty string rather than encoded.
        serializer.addProperty("cfg", mConfig != null ? Base64Helper.encodeToString(mConfig) : "");
        serializer.addProperty("refAlarma", String.valueOf(mAlarm));
        serializer.addProperty("refNivel", String.valueOf(mLevel));
        serializer.addProperty("refUIDVehiculo", String.valueOf(mUIDVehicle));
        serializer.endData(isMainNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Nodes are matched by name only; unknown names are skipped and any field whose node is
        // absent keeps its current value.
        if (nodes != null && !nodes.isEmpty()) {
            for (Serializer.SerializedNode node : nodes) {
                if (node != null && node.name != null) {
                    if (node.name.equals("refAlarma")) {
                        try {
                            // Null or non-numeric text lands in the catch and sets -1, the same
                            // fallback used for the level and vehicle UID; the coordinates fall
                            // back to 0 instead.
                            mAlarm = Integer.parseInt(node.value);
                        }
                        catch (Exception e)
                        { mAlarm = -1; }
                    }
                    else if (node.name.equals("refNivel")) {
                        try { mLevel = Integer.parseInt(node.value); }
                        catch (Exception e) { mLevel = -1; }
                    }
                    else if (node.name.equals("refUIDVehiculo")) {
                        try { mUIDVehicle = Long.parseLong(node.value); }
                        catch (Exception e) { mUIDVehicle = -1; }
                    }
                    else if (node.name.equals("XCoord")) {
                        try { mXCoord = Double.parseDouble(node.value); }
                        catch (Exception e) { mXCoord = 0; }
                    }
                    else if (node.name.equals("YCoord")) {
                        try { mYCoord = Double.parseDouble(node.value); }
                        catch (Exception e) { mYCoord = 0; }
                    }
                    else if (node.name.equals("FechaDisparo"))
                        mFireDate = (node.value != null) ? DateTime.getAMPlusDateTime(node.value) : MIN_DATETIME;
                    else if (node.name.equals("Detalles"))
                        mDetails = (node.value != null) ? node.value : "";
                    else if (node.name.equals("cfg")) {
                        mConfig = (node.value != null) ? node.value : "";
                        // Only text the helper recognises as Base64 is decoded, so a plain config
                        // value is kept unchanged.
                        if (Base64Helper.isBase64Encoded(mConfig))
                           mConfig = Base64Helper.decodeToString(mConfig);
                    }
                }
            }
        }
    }
}
