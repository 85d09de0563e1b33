/*
 * Reads entity ids, a UTC time string and a data string from deserialized nodes named EntityIDs,
 * UTCDateTime and data. Each id comes from one child of the EntityIDs node.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class GetJsonDataEntityResponse implements ISerializable {

    /**
     * Null until an EntityIDs node is read; after that it is never null, though it may be empty.
     */
    long []entityIds;

	String utcDateTime;
	String data;
		
	public GetJsonDataEntityResponse()
	{
		
	}

    public long[] getEntityIds() {
        return entityIds;
    }

    public void setEntityIds(long[] entityIds) {
        this.entityIds = entityIds;
    }

    public String getUtcDateTime() {
        return utcDateTime;
    }

    public void setUtcDateTime(String utcDateTime) {
        this.utcDateTime = utcDateTime;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
	public void serialize(Serializer serializer, boolean writeName){

	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{
		if(nodes != null)
		{
	        for(SerializedNode node : nodes)
			{

                if(node.name.equals("EntityIDs"))
                {
                    // Starts as an empty array, so a node with a null or empty child list yields
                    // length 0 rather than null.
                    entityIds = new long[0];
                    int len = (node.list==null)?0:node.list.size();
                    if(len>0) {
                        entityIds = new long[len];
                        for (int i = 0; i < len; i++) {
                            // Each child's value must be a decimal long: children "12" and "40"
                            // give {12, 40}. A null or non-numeric value makes Long.parseLong
                            // throw NumberFormatException, which leaves deserialize uncaught, with
                            // entityIds holding the partly filled array.
                            entityIds[i] = Long.parseLong(node.list.get(i).value);
                        }
                    }
                }
				else if(node.name.equals("UTCDateTime"))
				{
                    utcDateTime = node.value;
				}
                else if(node.name.equals("data"))
                {
                    data = node.value;
                }
			}
		}
	}

}
