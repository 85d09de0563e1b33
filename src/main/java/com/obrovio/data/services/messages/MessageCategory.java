/*
 * Holds a message category's ids, name, template and colour, and converts it to and from the
 * Serializer's property nodes. Reference ids are written under "ref"-prefixed names as decimal
 * strings. When reading, null references become -1 and a null name or colour gets a fixed default.
 * The class has no Parcel support.
 */
package com.obrovio.data.services.messages;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class MessageCategory extends Serializable {

	public MessageCategory() {
		
	}
	
	/**
	 * Values are stored as given, with no range or null checks.
	 */
	public MessageCategory(long idMessageCaterory, long language, long client,
			long configuration, long parentCategory, String name,
			String template, String color) {
		mIdMessageCaterory = idMessageCaterory;
		mLanguage = language;
		mClient = client;
		mConfiguration = configuration;
		mParentCategory = parentCategory;
		mName = name;
		mTemplate = template;
		mColor = color;
	}

	public long getIdMessageCategory() {
		return mIdMessageCaterory;
	}

	public void setIdMessageCaterory(long idMessageCaterory) {
		this.mIdMessageCaterory = idMessageCaterory;
	}

	public long getLanguage() {
		return mLanguage;
	}

	public void setLanguage(long language) {
		this.mLanguage = language;
	}

	public long getClient() {
		return mClient;
	}

	public void setClient(long client) {
		this.mClient = client;
	}

	public long getConfiguration() {
		return mConfiguration;
	}

	public void setConfiguration(long configuration) {
		this.mConfiguration = configuration;
	}

	public long getParentCategory() {
		return mParentCategory;
	}

	public void setParentCategory(long parentCategory) {
		this.mParentCategory = parentCategory;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		this.mName = name;
	}

	public String getTemplate() {
		return mTemplate;
	}

	public void setTemplate(String template) {
		this.mTemplate = template;
	}

	public String getColor() {
		return mColor;
	}

	public void setColor(String color) {
		this.mColor = color;
	}

	/*
	 * Virtual Override (Serializable)
	 */
	@Override
	public void serialize(Serializer serializer, boolean IsRoot) {
		
		// IsRoot selects the root element name; nested use passes an empty name, and
		// endData(IsRoot) closes the matching element.
		serializer.initData( IsRoot ? "Message" : "");
		super.serialize(serializer, IsRoot);
		
		// Property names are spelled as they stand and must match the keys in deserialize. Longs
		// become decimal strings, e.g. 42 becomes "42".
		serializer.addProperty("IdMessageCaterory", String.valueOf(mIdMessageCaterory) );
	    serializer.addProperty("color", mColor);
		serializer.addProperty("name", mName);
		serializer.addProperty("refClient", String.valueOf(mClient) );
		serializer.addProperty("refConfiguration", String.valueOf(mConfiguration) );
		serializer.addProperty("refLanguage", String.valueOf(mLanguage) );
		serializer.addProperty("refParentCategory", String.valueOf(mParentCategory) );
		serializer.addProperty("template", mTemplate);
		
		serializer.endData(IsRoot);
	}
	
	/*
	 * Virtual Override (Serializable)
	 */
	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> renderedNodes) {
		
		// A null node list leaves all fields untouched.
		if ( renderedNodes == null ) {
			return;
		}
		
		for ( Serializer.SerializedNode node : renderedNodes) {			
			
			String property = clearProperty(node.name);
			
			if ( property.equals("IdMessageCaterory") ) {
				// There is no null guard: a null or non-numeric id throws from Long.parseLong.
				mIdMessageCaterory = Long.parseLong( node.value );
			} else if ( property.equals("color") ) {
				// A null colour falls back to the fixed default string.
				mColor = ( node.value != null ) ? node.value : "000000";
			} else if ( property.equals("name") ) {
				mName = ( node.value != null ) ? node.value : "";
			} else if ( property.equals("refClient") ) {
				// Each reference field maps a null value to -1L. For example, a refParentCategory
				// node with no value sets mParentCategory to -1.
				mClient = ( node.value != null ) ? Long.parseLong( node.value ) : -1L ;
			} else if ( property.equals("refConfiguration") ) {
				mConfiguration = ( node.value != null ) ? Long.parseLong( node.value ) : -1L ;
			} else if ( property.equals("refLanguage") ) {
				mLanguage = ( node.value != null ) ? Long.parseLong( node.value ) : -1L ;
			} else if ( property.equals("refParentCategory") ) {
				mParentCategory = ( node.value != null ) ? Long.parseLong( node.value ) : -1L ;
			} else if ( property.equals("template") ) {
				// The template is copied without a default, so it may become null.
				mTemplate = node.value;
			} 
			
		}
	}
	
	/**
	 * These fields have no initialisers, so the longs start at 0 and the strings start null until
	 * they are set or deserialized.
	 */
	long mIdMessageCaterory;
	long mLanguage;
	long mClient;
	long mConfiguration;
	long mParentCategory;
	String mName;
	String mTemplate;
	String mColor;
	
}
