/*
 * Converts a list of VehicleState objects to and from Serializer nodes, in the same format as the
 * vehicle list. serialize opens a node, writes a "values" property and then each state with its
 * own parent node. deserialize looks for "values" nodes and builds one VehicleState per child from
 * that child's own node list.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.sgf.VehicleState;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class VehicleStateListResponse implements ISerializable {
    ArrayList<VehicleState> mVehicleStates;

    public VehicleStateListResponse(){
        super();
    }

    public VehicleStateListResponse(ArrayList<VehicleState> vehicleStates){
        super();

        mVehicleStates = vehicleStates;
    }

    public ArrayList<VehicleState> getVehicleStates() {
        return mVehicleStates;
    }

    public void setVehicleStates(ArrayList<VehicleState> vehicleStates) {
        mVehicleStates = vehicleStates;
    }

    @Override
    public void serialize(Serializer out, boolean includeParentNode) {
        // includeParentNode decides whether the output is wrapped in a "VehicleStatesList" node.
        // The same flag goes to endData so that opening and closing stay paired.
        String parentKey = includeParentNode ? "VehicleStatesList" : "";

        out.initData(parentKey);
        out.addProperty("values", null);

        if(mVehicleStates != null){
            for(VehicleState vehicleState : mVehicleStates){
                vehicleState.serialize(out, true);
            }
        }

        out.endData(includeParentNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> serializedElements) {
        // Existing states are cleared in place rather than replaced. A list supplied through the
        // constructor or setter is therefore emptied and then refilled, and the caller holding it
        // sees the new contents.
        if(mVehicleStates != null) {
            mVehicleStates.clear();
        }

        if(serializedElements != null){
            for(Serializer.SerializedNode serializedElement : serializedElements){
                if(serializedElement.name.equals("values")){
                    if(mVehicleStates == null) mVehicleStates = new ArrayList<>();

                    if(serializedElement.list != null && serializedElement.list.size() > 0){
                        for(Serializer.SerializedNode child : serializedElement.list){
                            VehicleState vehicleState = new VehicleState();
                            vehicleState.deserialize(child.list);
                            mVehicleStates.add(vehicleState);
                        }
                    }
                }
            }
        }
    }
}
