/*
 * Reads a compatibility report from deserialized nodes: an info message, two platform version
 * strings and an integer code. Each recognised node name fills one field. Nodes that are null,
 * unnamed or unrecognised are ignored. A missing value becomes "" for the strings and 0 for the
 * code, never null.
 */
package com.obrovio.webservice.responses;

import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

public class CompatibilityResponse implements ISerializable
{	
	String mInfoMessage;
	String mLastPlatformVersionCompatible;
	String mServerPlatformVersion;
	/**
	 * Defaults to 0 when no CompatibilityCode node arrives, the same value given for a null or
	 * unparsable one.
	 */
	int mCompatibilityCode;
	
	public CompatibilityResponse()
	{
	}
	
	public CompatibilityResponse(String infoMessage,
								String lastPlatformVersionCompatible,
								String serverPlatformVersion,
								int compatibilityCode)
	{
		this.mInfoMessage = infoMessage;
		this.mLastPlatformVersionCompatible = lastPlatformVersionCompatible;
		this.mServerPlatformVersion = serverPlatformVersion;
		this.mCompatibilityCode = compatibilityCode;
	}

	public String getInfoMessage() {
		return mInfoMessage;
	}

	public void setInfoMessage(String infoMessage) {
		this.mInfoMessage = infoMessage;
	}

	public String getLastPlatformVersionCompatible() {
		return mLastPlatformVersionCompatible;
	}

	public void setLastPlatformVersionCompatible(
			String lastPlatformVersionCompatible) {
		this.mLastPlatformVersionCompatible = lastPlatformVersionCompatible;
	}

	public String getServerPlatformVersion() {
		return mServerPlatformVersion;
	}

	public void setServerPlatformVersion(String serverPlatformVersion) {
		this.mServerPlatformVersion = serverPlatformVersion;
	}

	public int getCompatibilityCode() {
		return mCompatibilityCode;
	}

	public void setCompatibilityCode(int compatibilityCode) {
		this.mCompatibilityCode = compatibilityCode;
	}
	
	@Override
	public void deserialize(ArrayList<SerializedNode> nodes) 
	{
		// A null or empty list leaves every field at its current value; after the no-argument
		// constructor that means the strings stay null.
		if(nodes != null && !nodes.isEmpty())
		{
	        for(SerializedNode node : nodes)
			{
				// Null entries and entries without a name are skipped rather than dereferenced.
				if(node != null && node.name != null)
				{				
					if(node.name.equals("InfoMessage"))
					{
						// Name matching is exact and case-sensitive; for example, a node named
						// infoMessage would be ignored.
						mInfoMessage = (node.value != null ? node.value : "");
					}
					else if(node.name.equals("LastPlatformVersionCompatible"))
					{
						mLastPlatformVersionCompatible = (node.value != null ? node.value : "");
					}
					else if(node.name.equals("ServerPlatformVersion"))
					{
						mServerPlatformVersion = (node.value != null ? node.value : "");
					}
					else if(node.name.equals("CompatibilityCode"))
					{
						try{
							// A value of "2" gives 2, while "2.0" or "abc" makes parseInt throw
							// and the catch sets 0. A failed parse therefore cannot be told apart
							// from a real code of 0.
							mCompatibilityCode = (node.value != null ? Integer.parseInt(node.value) : 0);
						}catch(NumberFormatException e){
							mCompatibilityCode = 0;
						}
					}
				}
			}
		}
	}

	@Override
	public void serialize(Serializer serializer, boolean writeName) {
		
	}	
}
