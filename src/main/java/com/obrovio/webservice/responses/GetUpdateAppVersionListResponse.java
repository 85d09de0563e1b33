/*
 * Reads two id arrays and a sync date from deserialized nodes named AllAppIds, UpdateAppIds and
 * UTCSynchronizationDate. Both arrays are filled the same way, with one long per child node.
 * Fields whose node is absent keep their previous values.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class GetUpdateAppVersionListResponse implements ISerializable {

    /**
     * Null until an AllAppIds node is read.
     */
    long []allAppIds;
    /**
     * Null until an UpdateAppIds node is read.
     */
    long []updateAppIds;
    String utcSyncDate;
		
	public GetUpdateAppVersionListResponse()
	{
		
	}

    public long[] getAllAppIds() {
        return allAppIds;
    }

    public void setAllAppIds(long[] allAppIds) {
        this.allAppIds = allAppIds;
    }

    public long[] getUpdateAppIds() {
        return updateAppIds;
    }

    public void setUpdateAppIds(long[] updateAppIds) {
        this.updateAppIds = updateAppIds;
    }

    public String getUtcSyncDate() {
        return utcSyncDate;
    }

    public void setUtcSyncDate(String utcSyncDate) {
        this.utcSyncDate = utcSyncDate;
    }

    @Override
	public void serialize(Serializer serializer, boolean writeName)
    {

	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{
		if(nodes != null)
		{
	        for(SerializedNode node : nodes)
			{
                if(node.name.equals("AllAppIds"))
                {
                    // Reset to an empty array first, so a node with a null or empty child list
                    // gives length 0, not null.
                    allAppIds = new long[0];
                    int len = (node.list==null)?0:node.list.size();
                    if(len>0) {
                        allAppIds = new long[len];
                        for (int i = 0; i < len; i++) {
                            // Each child value must parse as a long; for example, children "7" and
                            // "9" give {7, 9}. A value that does not parse throws
                            // NumberFormatException out of deserialize, and allAppIds is left
                            // holding the new, partly filled array.
                            allAppIds[i] = Long.parseLong(node.list.get(i).value);
                        }
                    }
                }
				else if(node.name.equals("UTCSynchronizationDate"))
				{
                    // Copied as is, so a node without a value sets utcSyncDate to null.
                    utcSyncDate = node.value;
				}
                else if(node.name.equals("UpdateAppIds"))
                {
                    // Filled the same way as allAppIds above, with the same empty-array start and
                    // the same parse rule.
                    updateAppIds = new long[0];
                    int len = (node.list==null)?0:node.list.size();
                    if(len>0) {
                        updateAppIds = new long[len];
                        for (int i = 0; i < len; i++) {
                            updateAppIds[i] = Long.parseLong(node.list.get(i).value);
                        }
                    }
                }
			}
		}
	}

}
