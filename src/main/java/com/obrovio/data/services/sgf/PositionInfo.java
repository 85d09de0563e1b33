/*
 * Represents one position report from a device and converts it to and from Serializer nodes. The
 * report holds course, device and GPS timestamps, a state id, a validity flag, speed, vehicle UID
 * and X/Y/Z coordinates. serialize writes every field under the SetPositionInfo tag when it is the
 * main node and converts both timestamps with DateTime.getNETDateTime. deserialize matches nodes
 * by the same names and converts timestamps back with DateTime.getAMPlusDateTime. A numeric or
 * boolean value that fails to parse resets its field to 0 or false rather than keeping the old
 * value.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.DateTime;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class PositionInfo extends Serializable {
    /**
     * Fallback for both timestamps, used as their initial value and when an incoming timestamp
     * node has a null value.
     */
    final String MIN_DATETIME = "01/01/1970 00:00:00";

    /**
     * All numeric fields start at 0 and mPositionOk at false, matching the values deserialize
     * assigns on parse failure; mIdDevice starts null.
     */
    int mCourse = 0, mIDEstado = 0;
    String mDatetimeDevice = MIN_DATETIME, mDatetimeGPS = MIN_DATETIME, mIdDevice;
    boolean mPositionOk = false;
    double mSpeed = 0, mXCoord = 0, mYCoord = 0, mZCoord = 0;
    long mUIDVehiculo;

    public PositionInfo() {    }

    // The second argument is accepted but not stored
    public PositionInfo(int course, String info, String datetimeDevice, String datetimeGPS,
                        int IDEstado, String idDevice, boolean positionOk, double speed, long UIDVehiculo,
                        double XCoord, double YCoord, double ZCoord) {
        // Each remaining argument is assigned unchanged, nulls included.
        mCourse = course;
        mDatetimeDevice = datetimeDevice;
        mDatetimeGPS = datetimeGPS;
        mIDEstado = IDEstado;
        mIdDevice = idDevice;
        mPositionOk = positionOk;
        mSpeed = speed;
        mUIDVehiculo = UIDVehiculo;
        mXCoord = XCoord;
        mYCoord = YCoord;
        mZCoord = ZCoord;
    }

    public int getCourse() { return mCourse; }
    public void setCourse(int course) { this.mCourse = course; }

    public String getDatetimeDevice() { return mDatetimeDevice; }
    public void setDatetimeDevice(String datetimeDevice) { mDatetimeDevice = datetimeDevice; }

    public String getDatetimeGPS() { return mDatetimeGPS; }
    public void setDatetimeGPS(String datetimeGPS) { mDatetimeGPS = datetimeGPS; }

    public int getIDEstado() { return mIDEstado; }
    public void setIDEstado(int IDEstado) { mIDEstado = IDEstado; }

    public String getIdDevice() { return mIdDevice; }
    public void setIdDevice(String idDevice) { mIdDevice = idDevice; }

    public boolean isPositionOk() { return mPositionOk; }
    public void setPositionOk(boolean positionOk) { mPositionOk = positionOk; }

    public double getSpeed() { return mSpeed; }
    public void setSpeed(double speed) { mSpeed = speed; }

    public long getUIDVehiculo() { return mUIDVehiculo; }
    public void setUIDVehiculo(long UIDVehiculo) { mUIDVehiculo = UIDVehiculo; }

    public double getXCoord() { return mXCoord; }
    public void setXCoord(double XCoord) { mXCoord = XCoord; }

    public double getYCoord() { return mYCoord; }
    public void setYCoord(double YCoord) { mYCoord = YCoord; }

    public double getZCoord() { return mZCoord; }
    public void setZCoord(double ZCoord) { mZCoord = ZCoord; }

    @Override
    public void serialize(Serializer serializer, boolean isMainNode) {
        // Properties are emitted in character-code order of their names, so IDEstado precedes
        // IdDevice because uppercase E sorts before lowercase d.
        serializer.initData((isMainNode)? "SetPositionInfo" : "");
        super.serialize(serializer, isMainNode);
        serializer.addProperty("Course", String.valueOf(this.mCourse));
        serializer.addProperty("DatetimeDevice", DateTime.getNETDateTime(mDatetimeDevice));
        serializer.addProperty("DatetimeGPS", DateTime.getNETDateTime(mDatetimeGPS));
        serializer.addProperty("IDEstado", String.valueOf(this.mIDEstado));
        serializer.addProperty("IdDevice", this.mIdDevice);
        // String.valueOf on a boolean writes "true" or "false", which deserialize reads back with
        // Boolean.parseBoolean.
        serializer.addProperty("Position_ok", String.valueOf(this.mPositionOk));
        serializer.addProperty("Speed", String.valueOf(this.mSpeed));
        serializer.addProperty("UIDVehiculo", String.valueOf(this.mUIDVehiculo));
        serializer.addProperty("XCoord", String.valueOf(this.mXCoord));
        serializer.addProperty("YCoord", String.valueOf(this.mYCoord));
        serializer.addProperty("ZCoord", String.valueOf(this.mZCoord));
        serializer.endData(isMainNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
        // Null or empty input changes nothing; nodes that are null, unnamed or carry an unknown
        // name are skipped, and fields with no matching node keep their values.
        if (nodes != null && !nodes.isEmpty()) {
            for (Serializer.SerializedNode node : nodes) {
                if (node != null && node.name != null){
                    if (node.name.equals("Course")) {
                        try {
                            // Null or non-integer text such as "12.5" throws and resets the course
                            // to 0.
                            this.mCourse = Integer.parseInt(node.value);
                        }
                        catch (Exception e)
                        { this.mCourse = 0; }
                    }
                    else if (node.name.equals("DatetimeDevice"))
                        this.mDatetimeDevice = (node.value != null) ? DateTime.getAMPlusDateTime(node.value) : MIN_DATETIME;
                    else if (node.name.equals("DatetimeGPS"))
                        this.mDatetimeGPS = (node.value != null) ? DateTime.getAMPlusDateTime(node.value) : MIN_DATETIME;
                    else if (node.name.equals("IDEstado")) {
                        try { this.mIDEstado = Integer.parseInt(node.value); }
                        catch (Exception e) { this.mIDEstado = 0; }
                    }
                    else if (node.name.equals("IdDevice"))
                        this.mIdDevice = (node.value != null) ? node.value : "";
                    else if (node.name.equals("Position_ok")) {
                        // parseBoolean returns true only for "true" in any letter case and false
                        // for everything else, null included, so any other text leaves this flag
                        // false.
                        try { this.mPositionOk = Boolean.parseBoolean(node.value); }
                        catch (Exception e) { this.mPositionOk = false; }
                    }
                    else if (node.name.equals("Speed")) {
                        try { this.mSpeed = Double.parseDouble(node.value); }
                        catch (Exception e) { this.mSpeed = 0; }
                    }
                    else if (node.name.equals("UIDVehiculo")) {
                        // Parsed as a long, so a UID beyond the int range such as 5000000000 is
                        // kept intact; failure gives 0, unlike AlarmLog, which uses -1.
                        try { this.mUIDVehiculo = Long.parseLong(node.value); }
                        catch (Exception e) { this.mUIDVehiculo = 0; }
                    }
                    else if (node.name.equals("XCoord")) {
                        // Double.parseDouble accepts forms like "1e3" and throws on null, which
                        // the catch turns into 0.
                        try { this.mXCoord = Double.parseDouble(node.value); }
                        catch (Exception e) { this.mXCoord = 0; }
                    }
                    else if (node.name.equals("YCoord")) {
                        try { this.mYCoord = Double.parseDouble(node.value); }
                        catch (Exception e) { this.mYCoord = 0; }
                    }
                    else if (node.name.equals("ZCoord")) {
                        try { this.mZCoord = Double.parseDouble(node.value); }
                        catch (Exception e) { this.mZCoord = 0; }
                    }

                }
            }
        }
    }
}
