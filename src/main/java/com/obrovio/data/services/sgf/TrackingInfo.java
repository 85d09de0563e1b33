/*
 * Holds a vehicle's identifier, registration and current state id and name, and passes them
 * between Android components as a Parcelable. writeToParcel and the Parcel constructor must handle
 * the four fields in the same order, and toArray turns a Parcelable[] back into typed TrackingInfo
 * objects.
 */
package com.obrovio.data.services.sgf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * This class represents the information related to a vehicle tracking
 *
 */
public class TrackingInfo implements Parcelable {

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Vehicle unique identifier
     */
    long mVehicleUID;

    /**
     * Vehicle registration
     */
    String mVehicleRegistration;

    /**
     * Vehicle's current state unique identifier
     */
    int mVehicleStateId;

    /**
     * Vehicle's current state name
     */
    String mVehicleStateName;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public TrackingInfo() {
        // The defaults mark an unset vehicle: UID -1, empty strings, and a state id equal to
        // VehicleState.STATE_AUTO, which is -1.
        mVehicleUID = -1;
        mVehicleRegistration = "";
        mVehicleStateId = VehicleState.STATE_AUTO;
        mVehicleStateName = "";
    }

    public TrackingInfo(
            long uid, String registration, int stateId, String stateName) {
        mVehicleUID = uid;
        mVehicleRegistration = registration;
        mVehicleStateId = stateId;
        mVehicleStateName = stateName;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    public long getVehicleUID() {
        return mVehicleUID;
    }

    public void setVehicleUID(long vehicleUID) {
        mVehicleUID = vehicleUID;
    }

    public String getVehicleRegistration() {
        return mVehicleRegistration;
    }

    public void setVehicleRegistration(String vehicleRegistration) {
        mVehicleRegistration = vehicleRegistration;
    }

    public int getVehicleStateId() {
        return mVehicleStateId;
    }

    public void setVehicleStateId(int vehicleStateId) {
        mVehicleStateId = vehicleStateId;
    }

    public String getVehicleStateName() {
        return mVehicleStateName;
    }

    public void setVehicleStateName(String vehicleStateName) {
        mVehicleStateName = vehicleStateName;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Parcelable implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public int describeContents() {
        // Zero tells Android that the parcel carries no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written as long, String, int, String, and the Parcel constructor reads them
        // back in exactly this order. Adding, removing or reordering a field here needs the same
        // change there, or later values are read from the wrong positions.
        dest.writeLong(mVehicleUID);
        dest.writeString(mVehicleRegistration);
        dest.writeInt(mVehicleStateId);
        dest.writeString(mVehicleStateName);
    }

    public TrackingInfo(Parcel in) {
        mVehicleUID = in.readLong();
        mVehicleRegistration = in.readString();
        mVehicleStateId = in.readInt();
        mVehicleStateName = in.readString();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild TrackingInfo objects and typed
     * arrays from a parcel.
     */
    public static final Parcelable.Creator<TrackingInfo> CREATOR
            = new Parcelable.Creator<TrackingInfo>() {
        public TrackingInfo createFromParcel(Parcel in) {
            return new TrackingInfo(in);
        }

        public TrackingInfo[] newArray(int size) {
            return new TrackingInfo[size];
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Public methods
    ///////////////////////////////////////////////////////////////////////////

    static public TrackingInfo[] toArray(Parcelable[] parcelableArray) {
        // Each element is cast on its own because an array whose runtime type is Parcelable[]
        // cannot be cast to TrackingInfo[] as a whole. A null element stays null, a
        // non-TrackingInfo element throws ClassCastException, and a null array throws
        // NullPointerException.
        int arraySize = parcelableArray.length;
        TrackingInfo[] array = new TrackingInfo[parcelableArray.length];
        for(int i=0; i<arraySize; i++)
            array[i] = (TrackingInfo)parcelableArray[i];
        return array;
    }
}
