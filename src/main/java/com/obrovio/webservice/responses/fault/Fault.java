/*
 * Maps a fault record, with a code, a text and a nested detail, to and from Serializer nodes.
 * serialize writes faultcode and faultstring as values, then a detail property whose content is
 * the FaultDetail written without its own parent node. deserialize reads the same three names and
 * passes the detail's children to a new FaultDetail.
 */
package com.obrovio.webservice.responses.fault;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class Fault implements ISerializable {
    String mFaultCode;
    String mFaultString;
    FaultDetail mDetail;

    public Fault(){
    }

    public Fault(String faultCode, String faultString, FaultDetail detail){
        super();

        mFaultCode = faultCode;
        mFaultString = faultString;
        mDetail = detail;
    }

    public String getFaultCode() {
        return mFaultCode;
    }

    public void setFaultCode(String faultCode) {
        mFaultCode = faultCode;
    }

    public String getFaultString() {
        return mFaultString;
    }

    public void setFaultString(String faultString) {
        mFaultString = faultString;
    }

    public FaultDetail getDetail() {
        return mDetail;
    }

    public void setDetail(FaultDetail detail) {
        mDetail = detail;
    }

    @Override
    public void serialize(Serializer out, boolean includeParentNode) {
        String parentKey = includeParentNode ? "Fault" : "";

        out.initData(parentKey);
        out.addProperty("faultcode", mFaultCode);
        out.addProperty("faultstring", mFaultString);
        out.addProperty("detail", null);

        if(mDetail != null){
            // Passing false puts the detail's content straight after the "detail" property instead
            // of inside a separate FaultDetail node.
            mDetail.serialize(out, false);
        }

        out.endData(includeParentNode);
    }

    @Override
    public void deserialize(ArrayList<Serializer.SerializedNode> serializedElements) {
        // Fields are not reset first, so any name missing from the input keeps the value the
        // object already held.
        if(serializedElements != null){
            for(Serializer.SerializedNode serializedElement : serializedElements){
                if(serializedElement.name.equals("faultcode")){
                    mFaultCode = serializedElement.value;
                }
                else if(serializedElement.name.equals("faultstring")){
                    mFaultString = serializedElement.value;
                }
                else if(serializedElement.name.equals("detail")){
                    // An empty or absent detail list leaves mDetail unchanged instead of creating
                    // an empty FaultDetail.
                    if(serializedElement.list != null && serializedElement.list.size() > 0){
                        mDetail = new FaultDetail();
                        mDetail.deserialize(serializedElement.list);
                    }
                }
            }
        }
    }
}
