/*
 * Carries one field definition (identifiers, name, title, type, length, flags, channel, counters,
 * expression and permission) and converts it to and from the Serializer node format. serialize
 * writes a single PolicyInfo built from mPermission, then the identifiers and the scalar values as
 * text, with the channel code turned into its text form by convertChannelToString. deserialize
 * reads the same names back, parsing numbers and booleans and mapping channel text back to an
 * integer with convertChannelToInteger. The two channel helpers are exact inverses only for the
 * codes 1 to 6.
 */
package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;
import com.obrovio.data.services.PolicyInfo;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * FieldVersion Server/Client implementation
 */

public class FieldVersion extends Serializable {
	
	Identifier mIdField;
	String mName;
	String mTitle;
	String mFieldType;
	Identifier mIdFieldVersion;
	int mLongitud;
	/**
	 * These flags are boxed Booleans, so they stay null until set; the is-getters below treat null
	 * as false.
	 */
	Boolean mRequired;
	Boolean mObligatory;
	Boolean mPK;
	int mChannel;
	int mAutonumerico;
	Boolean mCalculado;
	String mExpresion;
	String mDefaultValue;
	/**
	 * Defaults to "ReadWrite" until a constructor argument, or the first policy read by
	 * deserialize, replaces it.
	 */
	String mPermission = "ReadWrite";

	public FieldVersion() {}

	public FieldVersion(Identifier mIdField, String mName, String mTitle, String mFieldType,
						Identifier mIdFieldVersion, int mLongitud, Boolean mRequired,
						Boolean mObligatory, Boolean mPK, int mChannel, int mAutonumerico,
						Boolean mCalculado, String mExpresion, String mDefaultValue,
						String mPermission) {
		this.mIdField = mIdField;
		this.mName = mName;
		this.mTitle = mTitle;
		this.mFieldType = mFieldType;
		this.mIdFieldVersion = mIdFieldVersion;
		this.mLongitud = mLongitud;
		this.mRequired = mRequired;
		this.mObligatory = mObligatory;
		this.mPK = mPK;
		this.mChannel = mChannel;
		this.mAutonumerico = mAutonumerico;
		this.mCalculado = mCalculado;
		this.mExpresion = mExpresion;
		this.mDefaultValue = mDefaultValue;
		this.mPermission = mPermission;
	}

	public Identifier getIdField() {
		return mIdField;
	}

	public void setIdField(Identifier mIdField) {
		this.mIdField = mIdField;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String mTitle) {
		this.mTitle = mTitle;
	}

	public String getFieldType() {
		return mFieldType;
	}

	public void setFieldType(String mFieldType) {
		this.mFieldType = mFieldType;
	}

	public Identifier getIdFieldVersion() {
		return mIdFieldVersion;
	}

	public void setIdFieldVersion(Identifier mIdFieldVersion) {
		this.mIdFieldVersion = mIdFieldVersion;
	}

	public int getLongitud() {
		return mLongitud;
	}

	public void setLongitud(int mLongitud) {
		this.mLongitud = mLongitud;
	}

	public boolean isRequired() {
		return Boolean.TRUE.equals(mRequired);
	}

	public void setRequired(boolean mRequired) {
		this.mRequired = mRequired;
	}

	/**
	 * Declared as the boxed type but never returns null, because Boolean.TRUE.equals gives false
	 * for a null field.
	 */
	public Boolean isObligatory() {
		return Boolean.TRUE.equals(mObligatory);
	}

	public void setObligatory(boolean mObligatory) {
		this.mObligatory = mObligatory;
	}

	public boolean isPK() {
		return Boolean.TRUE.equals(mPK);
	}

	/**
	 * Unlike the other flag setters this takes a Boolean, so it can put null back into mPK; isPK
	 * then reports false and serialize writes "null".
	 */
	public void setPK(Boolean mPK) {
		this.mPK = mPK;
	}

	public int getChannel() {
		return mChannel;
	}

	public void setChannel(int mChannel) {
		this.mChannel = mChannel;
	}

	public int getAutonumerico() {
		return mAutonumerico;
	}

	public void setAutonumerico(int mAutonumerico) {
		this.mAutonumerico = mAutonumerico;
	}

	public boolean isCalculado() {
		return Boolean.TRUE.equals(mCalculado);
	}

	public void setCalculado(boolean mCalculado) {
		this.mCalculado = mCalculado;
	}

	public String getExpresion() {
		return mExpresion;
	}

	public void setExpresion(String mExpresion) {
		this.mExpresion = mExpresion;
	}

	public String getDefaultValue() {
		return mDefaultValue;
	}

	public void setDefaultValue(String mDefaultValue) {
		this.mDefaultValue = mDefaultValue;
	}

	public String getPermission() {
		return mPermission;
	}

	public void setPermission(String mPermission) {
		this.mPermission = mPermission;
	}

	/**
	 * Convert channel in String to integer Value 
	 * @param channel data from server
	 * @return value integer channel
	 */
	private int convertChannelToInteger(String channel) {
		// Any text not listed below falls through to 5, the same code as "None": for example
		// "WIFI" gives 3 and an unlisted "LTE" gives 5. channel must not be null, since equals is
		// called on it.
		int value = 5;
		
		if(channel.equals("GPRS"))
			value = 1; 
		else if(channel.equals("G3"))
			value = 2;
		else if(channel.equals("WIFI"))
			value = 3;
		else if(channel.equals("Wire"))
			value = 4;
		else if(channel.equals("None"))
			value = 5;
		else if(channel.equals("G3_Roaming"))
			value = 6;
		
		
		return value;
	}
	
	public class FieldType {
		
		public static final String STRING = "STRING";
		public static final String BOOLEAN = "BOOLEAN";
		public static final String DECIMAL = "DECIMAL";
		public static final String INTEGER = "INTEGER";
		public static final String STRING_INDEX = "STRING_INDEX";
		public static final String DATETIME = "DATETIME";
		public static final String BYTE = "BYTE";
		public static final String CHAR = "CHAR";
		public static final String BINARY = "BINARY";
		public static final String USER = "USER";
		public static final String LONG = "LONG";

	}
	
	@Override
	public void serialize(Serializer serializer, boolean named) {
		String prefix = (named) ? "FieldVersion" : "";
		serializer.initData(prefix);
		
		super.serialize(serializer, named);
		
		serializer.addProperty("_policyList", null);
		// The policy list always holds exactly one PolicyInfo, built with a null first argument
		// and the current permission and written as a named element.
		PolicyInfo pi = new PolicyInfo(null, this.mPermission);
		pi.serialize(serializer, true);	
		
		serializer.addProperty("IdField", null);
		if (mIdField != null)
			mIdField.serialize(serializer, false);
		
		serializer.addProperty("Name", mName);
		serializer.addProperty("Title", mTitle);
		serializer.addProperty("fieldType", mFieldType);
		// Numbers and flags are written as text; an unset Boolean becomes the string "null", which
		// deserialize later parses to false.
		serializer.addProperty("Autonumerico", String.valueOf(mAutonumerico));
		serializer.addProperty("Calculado", String.valueOf(mCalculado));
		// Codes outside 1 to 6 are written as "None", so a channel of 0 reads back as 5.
		serializer.addProperty("Channel", convertChannelToString(mChannel)); 
		serializer.addProperty("Expresion", mExpresion);
		
		serializer.addProperty("IdFieldVersion", null);
		if (mIdFieldVersion != null)
			mIdFieldVersion .serialize(serializer, false);
		
		serializer.addProperty("PK", String.valueOf(mPK));
		serializer.addProperty("longitud", String.valueOf(mLongitud));
		serializer.addProperty("obligatory", String.valueOf(mObligatory));
		serializer.addProperty("required", String.valueOf(mRequired));
		
		serializer.endData(named);

	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> serializedNodes) {
		if (serializedNodes == null)
			return;
		
		for (Serializer.SerializedNode serializedNode : serializedNodes) {
			// Raw node names are compared here, without the clearProperty step used in EntityWork,
			// and the match is case sensitive, so "fieldType" and "longitud" must match exactly.
			if (serializedNode.name.equals("IdField")) {
				// The identifier is created and stored even when the node's list is null or empty,
				// so mIdField is set whenever this node is present.
				Identifier identifier = new Identifier();
				this.mIdField = identifier;
				identifier.deserialize(serializedNode.list);
				continue;
			} 
			else if (serializedNode.name.equals("Name")) {
				this.mName = serializedNode.value;
				continue;
			}
			else if (serializedNode.name.equals("Title")) {
				this.mTitle = serializedNode.value;
				continue;
			} 
			else if (serializedNode.name.equals("fieldType")) {
				this.mFieldType = serializedNode.value;
				continue;
			} 
			else if (serializedNode.name.equals("IdFieldVersion")) {
				Identifier identifier = new Identifier();
				this.mIdFieldVersion = identifier;
				identifier.deserialize(serializedNode.list);
				continue;
			}
			else if (serializedNode.name.equals("longitud")) {
				// Integer.parseInt throws NumberFormatException for a null or non-numeric value;
				// that ends the loop and leaves the later nodes unread.
				this.mLongitud = Integer.parseInt(serializedNode.value);
				continue;
			}	 
			else if (serializedNode.name.equals("required")) {
				// Boolean.parseBoolean returns true only for "true", ignoring case; anything else,
				// including null or "null", gives false.
				this.mRequired = Boolean.parseBoolean(serializedNode.value);
				continue;
			}
			else if (serializedNode.name.equals("obligatory")) {
				this.mObligatory = Boolean.parseBoolean(serializedNode.value);
				continue;
			}	
			else if (serializedNode.name.equals("PK")) {
				this.mPK = Boolean.parseBoolean(serializedNode.value);
				continue;
			} 
			else if (serializedNode.name.equals("Channel")) {
				// Maps the text back to the codes 1 to 6; for example "G3_Roaming" gives 6.
				this.mChannel = convertChannelToInteger(serializedNode.value);
				continue;
			} 
			else if (serializedNode.name.equals("Autonumerico")) {
				this.mAutonumerico = Integer.parseInt(serializedNode.value);
				continue;
			}
			else if (serializedNode.name.equals("Calculado")) {
				this.mCalculado = Boolean.parseBoolean(serializedNode.value);
				continue;
			}	
			else if (serializedNode.name.equals("Expresion")) {
				this.mExpresion = serializedNode.value;
				continue;
			}
			else if (serializedNode.name.equals("_policyList")) {
				// Only the first entry of the policy list is read, and its permission replaces
				// mPermission; an empty or missing list keeps the current value.
				if (serializedNode.list != null && serializedNode.list.size() > 0)
					for (Serializer.SerializedNode node : serializedNode.list) { //Only recover the first policyInfo frame
						PolicyInfo policyInfo = new PolicyInfo();
						policyInfo.deserialize(node.list);
						this.mPermission = policyInfo.getPermiss();
						break;
					}
			}
		}
		
	}

	/**
	 * Convert channel in Integer to String 
	 * @param channel data from local service
	 * @return value String channel
	 */
	private String convertChannelToString(int channel) {
		// Inverse of convertChannelToInteger for codes 1 to 6; any other integer, such as 0 or 7,
		// gives "None", which reads back as 5.
		String value = "None";
		
		if(channel == 1)
			value = "GPRS"; 
		else if(channel == 2)
			value = "G3";
		else if(channel == 3)
			value = "WIFI";
		else if(channel == 4)
			value = "Wire";
		else if(channel == 5)
			value = "None";
		else if(channel == 6)
			value = "G3_Roaming";
		
		
		return value;
	}
	


}
