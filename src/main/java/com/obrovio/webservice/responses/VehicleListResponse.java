/*
 * Converts a list of Vehicle objects to and from the Serializer's node form. serialize writes a
 * "values" property followed by each vehicle under its own parent node. deserialize rebuilds the
 * list from the children of a node named "values", handing each child's own node list to a new
 * Vehicle.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.sgf.Vehicle;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class VehicleListResponse implements ISerializable {
    ArrayList<Vehicle> mVehicles;

    public VehicleListResponse(){
        super();
    }

    public VehicleListResponse(ArrayList<Vehicle> vehicles){
        super();

        mVehicles = vehicles;
    }

    public ArrayList<Vehicle> getVehicles() {
        return mVehicles;
    }

    public void setVehicles(ArrayList<Vehicle> vehicles) {
        mVehicles = vehicles;
    }

    @Override
    public void serialize(Serializer out, boolean includeParentNode) {
        // The same flag is passed to endData, so the opening and closing of the parent node stay
        // paired.
        String parentKey = includeParentNode ? "VehiclesList" : "";

        out.initData(parentKey);
        out.addProperty("values", null);

        if(mVehicles != null){
            for(Vehicle vehicle : mVehicles){
                vehicle.serialize(out, true);
            }
        }

        out.endData(includeParentNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> serializedElements) {
        // Emptying the current list first means a second deserialize replaces earlier vehicles
        // instead of adding to them. A list is created only once a "values" node is found, so with
        // no such node a null list stays null.
        if(mVehicles != null) {
            mVehicles.clear();
        }

        if(serializedElements != null){
            for(Serializer.SerializedNode serializedElement : serializedElements){
                if(serializedElement.name.equals("values")){
                    if(mVehicles == null) mVehicles = new ArrayList<>();

                    if(serializedElement.list != null && serializedElement.list.size() > 0){
                        for(Serializer.SerializedNode child : serializedElement.list){
                            Vehicle vehicle = new Vehicle();
                            vehicle.deserialize(child.list);
                            mVehicles.add(vehicle);
                        }
                    }
                }
            }
        }
    }
}
