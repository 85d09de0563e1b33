/*
 * Wraps a single PlatformBaseFault so it can sit inside a fault's detail section. serialize writes
 * the wrapped fault with its own "PlatformBaseFault" parent node. deserialize picks out the node
 * of exactly that name and rebuilds the fault from its children.
 */
package com.obrovio.webservice.responses.fault;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class FaultDetail implements ISerializable {
    PlatformBaseFault mPlatformBaseFault;

    public FaultDetail(){
    }

    public FaultDetail(PlatformBaseFault platformBaseFault){
        super();

        mPlatformBaseFault = platformBaseFault;
    }

    public PlatformBaseFault getPlatformBaseFault() {
        return mPlatformBaseFault;
    }

    public void setPlatformBaseFault(PlatformBaseFault platformBaseFault) {
        mPlatformBaseFault = platformBaseFault;
    }

    @Override
    public void serialize(Serializer out, boolean includeParentNode) {
        String parentKey = includeParentNode ? "FaultDetail" : "";

        out.initData(parentKey);
        out.addProperty("", null);

        if(mPlatformBaseFault != null){
            // The true flag keeps the "PlatformBaseFault" node name in the output, and that is the
            // name deserialize matches on.
            mPlatformBaseFault.serialize(out, true);
        }

        out.endData(includeParentNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> serializedElements) {
        if(serializedElements != null){
            for(Serializer.SerializedNode serializedElement : serializedElements){
                if(serializedElement.name.equals("PlatformBaseFault")){
                    // With no child nodes, the existing fault is kept, even if it is null.
                    if(serializedElement.list != null && serializedElement.list.size() > 0){
                        mPlatformBaseFault = new PlatformBaseFault();
                        mPlatformBaseFault.deserialize(serializedElement.list);
                    }
                }
            }
        }
    }
}
