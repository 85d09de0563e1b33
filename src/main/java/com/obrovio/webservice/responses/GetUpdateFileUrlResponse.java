/*
 * Reads the status of a package download request from deserialized nodes. The status has a code, a
 * guid, a message, a UTC start time and step and total counters. Each known node name sets one
 * field. Numeric fields fall back to a default when their text does not parse, so these fields
 * never make deserialize throw NumberFormatException. Fields whose node is absent keep their
 * previous values.
 */
package com.obrovio.webservice.responses;

import com.obrovio.data.services.inspector.PackageUrlStatus;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class GetUpdateFileUrlResponse implements ISerializable {

    /**
     * Holds the parsed Code value or, when that text does not parse, the value of
     * PackageUrlStatus.Error.
     */
    private int code;
    private String guid;
    private String message;
    private String utcStartTime;
    /**
     * A plain counter that falls back to 0, as total does; for example, Step "3" and Total "10"
     * give 3 and 10. No check here relates step to total.
     */
    private int step;
    private int total;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getUtcStartTime() {
        return utcStartTime;
    }

    public void setUtcStartTime(String utcStartTime) {
        this.utcStartTime = utcStartTime;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    @Override
    public void serialize(Serializer serializer, boolean writeName) {

    }

    @Override
    public void deserialize(ArrayList<SerializedNode> nodes) {
        if(nodes != null) {
            for(SerializedNode node : nodes) {
                if(node.name.equals("Code")){
                    try{
                        // Integer.parseInt also throws NumberFormatException for a null value, so
                        // a Code node with no value falls back as well.
                        code = Integer.parseInt( node.value );
                    }catch(NumberFormatException e) {
                        // The fallback is the PackageUrlStatus.Error value, not 0.
                        code = PackageUrlStatus.Error.value;
                    }
                }
                else if(node.name.equals("Guid")){
                    guid = node.value;
                }
                else if(node.name.equals("Message")){
                    message = node.value;
                }
                else if(node.name.equals("UTCStartTime")){
                    utcStartTime = node.value;
                }
                else if(node.name.equals("Step")){
                    try{
                        step = Integer.parseInt( node.value );
                    }catch(NumberFormatException e) {
                        // A missing or non-numeric Step gives 0; Total below is handled the same
                        // way.
                        step = 0;
                    }
                }
                else if(node.name.equals("Total")){
                    try{
                        total = Integer.parseInt( node.value );
                    }catch(NumberFormatException e) {
                        total = 0;
                    }
                }
            }
        }
    }
}
