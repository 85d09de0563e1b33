/*
 * Describes a vehicle state by id, name and automatic flag, with constants for the automatic,
 * parked, idle and moving ids, and converts it to and from the Serializer node format. serialize
 * writes "IdEstado", "Nombre" and "Automatico" after the base class's output, and deserialize
 * reads the same names back into the fields.
 */
package com.obrovio.data.services.sgf;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * This class represents the information related to a vehicle state
 *
 */
public class VehicleState extends Serializable {

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Automatic state
     */
    static public final int STATE_AUTO = -1;

    /**
     * Parked vehicle state identifier
     */
    static public final int STATE_PARKED_ID = 1;

    /**
     * Idle vehicle state identifier
     */
    static public final int STATE_IDLE_ID = 2;

    /**
     * Moving vehicle state identifier
     */
    static public final int STATE_MOVING_ID = 3;

    /**
     * Vehicle state unique identifier
     */
    int mId;

    /**
     * Vehicle state name
     */
    String mName;

    /**
     * Whether or not the vehicle state is automatic
     */
    boolean mAuto;

    ///////////////////////////////////////////////////////////////////////////
    // Constructors
    ///////////////////////////////////////////////////////////////////////////

    public VehicleState() {
    }

    public VehicleState(int stateId, String stateName, boolean auto) {
        mId = stateId;
        mName = stateName;
        mAuto = auto;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Accessors
    ///////////////////////////////////////////////////////////////////////////

    public int getId() {
        return mId;
    }

    public void setId(int stateId) {
        this.mId = stateId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isAuto() {
        return mAuto;
    }

    public void setAuto(boolean auto) {
        mAuto = auto;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Serializable implementation
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void serialize(Serializer serializer, boolean root) {
        // Only a root state gets the "VehicleState" tag; when nested inside another object, it
        // passes an empty tag, and root is also forwarded to super.serialize and endData.
        serializer.initData(root ? "VehicleState" : "");
        super.serialize(serializer, root);

        serializer.addProperty("IdEstado", String.valueOf(mId));
        serializer.addProperty("Nombre", mName);
        // The flag is written as "true" or "false", which deserialize reads back via
        // Boolean.parseBoolean. VehicleAlarm names the same kind of property "Auto", not
        // "Automatico".
        serializer.addProperty("Automatico", String.valueOf(mAuto));

        serializer.endData(root);
    }

   @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> values) {
        // Each matching node overwrites its field, null nodes and unknown names are skipped, and
        // properties missing from values leave their fields unchanged.
        if (values != null && !values.isEmpty()) {
            for (Serializer.SerializedNode child: values) {
                if (child != null && child.name != null) {
                    if (child.name.equals("IdEstado")) {
                        try {
                            // A missing or non-numeric id becomes -1, the same value as
                            // STATE_AUTO, so code comparing against STATE_AUTO cannot tell a bad
                            // id from an automatic one.
                            mId = Integer.parseInt(child.value);
                        }
                        catch (Exception ex) {
                            mId = -1;
                        }
                    }
                    else if (child.name.equals("Nombre"))
                        mName = child.value != null ? child.value : "";
                    else if (child.name.equals("Automatico")) {
                        try {
                            // parseBoolean yields false for null or for any text other than "true"
                            // in any letter case.
                            mAuto = Boolean.parseBoolean(child.value);
                        }
                        catch (Exception ex) {
                            mAuto = false;
                        }
                    }
                }
            }
        }
    }
}
