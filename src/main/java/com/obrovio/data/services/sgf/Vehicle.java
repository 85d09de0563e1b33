/*
 * Holds a vehicle's numeric identifier and registration, and converts them to and from the
 * Serializer node format under the property names "UIDVehiculo" and "Matricula". Serialization
 * adds those two properties after the base class's output, and deserialization reads them back by
 * the same names, so the pair round-trips.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * This class represents the information related to a vehicle
 *
 */
public class Vehicle extends Serializable {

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
    String mRegistration;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public Vehicle() {
    }

    public Vehicle(long uid, String registration) {
        mVehicleUID = uid;
        mRegistration = registration;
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

    public String getRegistration() {
        return mRegistration;
    }

    public void setRegistration(String registration) {
        mRegistration = registration;
    }

    @Override
    public void serialize(Serializer serializer, boolean root) {
        // The "Vehicle" tag is used only when this object is the root; when nested inside another
        // object's output, an empty tag is passed, and root is also forwarded to super.serialize
        // and endData.
        serializer.initData(root ? "Vehicle" : "");
        super.serialize(serializer, root);

        serializer.addProperty("UIDVehiculo", String.valueOf(mVehicleUID));
        serializer.addProperty("Matricula", mRegistration);

        serializer.endData(root);
    }

   @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> values) {
        // Nodes whose name matches neither property are skipped, and a property absent from values
        // leaves that field's prior value in place. With a null or empty list, nothing changes.
        long uid;
        String registration;
        if (values != null && !values.isEmpty()) {
            for (Serializer.SerializedNode child: values) {
                if (child != null && child.name != null) {
                    if (child.name.equals("UIDVehiculo")) {
                        try {
                            // A missing or non-numeric value such as "12a" fails to parse and
                            // stores -1 instead, the same value TrackingInfo uses for an unset
                            // UID.
                            uid = Long.parseLong(child.value);
                        }
                        catch (Exception ex) {
                            uid = -1;
                        }
                        mVehicleUID = uid;
                    }
                    else if (child.name.equals("Matricula")) {
                        registration = child.value != null ?
                                child.value : "";
                        mRegistration = registration;
                    }
                }
            }
        }
    }
}
