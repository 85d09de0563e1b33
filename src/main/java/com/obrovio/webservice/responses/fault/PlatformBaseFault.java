/*
 * Holds a numeric fault code and a description, written as the "FaultCode" and "FaultDescription"
 * properties and read back from nodes with the same names.
 */
package com.obrovio.webservice.responses.fault;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class PlatformBaseFault implements ISerializable{
    int mFaultCode;
    String mFaultDescription;

    public PlatformBaseFault(){
    }

    public PlatformBaseFault(int faultCode, String faultDescription){
        super();

        mFaultCode = faultCode;
        mFaultDescription = faultDescription;
    }

    public int getFaultCode() {
        return mFaultCode;
    }

    public void setFaultCode(int faultCode) {
        mFaultCode = faultCode;
    }

    public String getFaultDescription() {
        return mFaultDescription;
    }

    public void setFaultDescription(String faultDescription) {
        mFaultDescription = faultDescription;
    }

    @Override
    public void serialize(Serializer out, boolean includeParentNode) {
        String parentKey = includeParentNode ? "PlatformBaseFault" : "";

        out.initData(parentKey);
        // The int is written as decimal text, so 100102 becomes "100102", and Integer.parseInt
        // turns it back into the same number on deserialize.
        out.addProperty("FaultCode", String.valueOf(mFaultCode));
        out.addProperty("FaultDescription", mFaultDescription);
        out.endData(includeParentNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> serializedElements) {
        if(serializedElements != null){
            for(Serializer.SerializedNode serializedElement : serializedElements){
                if(serializedElement.name.equals("FaultCode")){
                    try {
                        mFaultCode = Integer.parseInt(serializedElement.value);
                    }
                    catch (NumberFormatException e) {
                        // Any value parseInt rejects yields code 1 instead of an exception. This
                        // covers text such as "abc", numbers outside the int range and a null
                        // value. A missing FaultCode node leaves the previous code in place.
                        mFaultCode = 1;
                    }
                }
                else if(serializedElement.name.equals("FaultDescription")){
                    mFaultDescription = serializedElement.value;
                }
            }
        }
    }
}
