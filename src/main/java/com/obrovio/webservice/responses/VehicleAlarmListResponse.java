/*
 * Carries a list of vehicle alarms for the Serializer format under the property "values".
 * serialize writes that empty property and then each alarm as its own root container. deserialize
 * clears any current list, then fills it from the children of every "values" node, creating the
 * list when it is first needed.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.sgf.VehicleAlarm;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class VehicleAlarmListResponse implements ISerializable {

    /**
     * Null until a constructor argument, the setter or a "values" node supplies a list.
     */
    ArrayList<VehicleAlarm> mVehicleAlarms;

    public VehicleAlarmListResponse ()
    {
    }

    public VehicleAlarmListResponse (ArrayList<VehicleAlarm> vehicleAlarms)
    {
        mVehicleAlarms = vehicleAlarms;
    }

    public ArrayList<VehicleAlarm> getVehicleAlarms() {
        return mVehicleAlarms;
    }

    public void setVehicleAlarms(ArrayList<VehicleAlarm> vehicleAlarms) {
        mVehicleAlarms = vehicleAlarms;
    }

    @Override
    public void serialize(Serializer serializer, boolean rootContainer) {
        String rootName = rootContainer ? "VehicleAlarmsList" : "";

        serializer.initData(rootName);

        //values
        serializer.addProperty("values", null);
        // A null list gives only the empty "values" property.
        if (mVehicleAlarms != null){
            for (VehicleAlarm alarm : mVehicleAlarms) {
                alarm.serialize(serializer, true);
            }
        }

        serializer.endData(rootContainer);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> text) {
        // Runs before the null check on text, so a null input still empties an existing list,
        // including one the caller passed in.
        if (mVehicleAlarms != null)
            mVehicleAlarms.clear();
        if (text != null) {
            for (Serializer.SerializedNode serializedNode : text) {

                if (serializedNode.name.equals("values")) {
                    // With no "values" node, a null list stays null; two such nodes add to the
                    // same list, so nodes with 2 and 3 alarms give 5.
                    if (mVehicleAlarms == null)
                        mVehicleAlarms = new ArrayList<>();
                    if (serializedNode.list != null && serializedNode.list.size()>0){
                        for (Serializer.SerializedNode alarmsNode: serializedNode.list){
                            VehicleAlarm alarm = new VehicleAlarm();
                            // Each child's own list holds one alarm's fields.
                            alarm.deserialize(alarmsNode.list);
                            mVehicleAlarms.add(alarm);
                        }
                    }
                }
            }
        }
    }
}
