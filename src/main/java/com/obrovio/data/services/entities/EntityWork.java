/*
 * Holds one entity version together with nested EntityWork children, a list of hidden field names
 * and an optional default FilterGroup, and writes or reads that tree through the Serializer.
 * serialize writes four sections in a fixed order: entity, childrens, HiddenFields and
 * defaultFilter. Each section opens with a null-valued property and is filled by the nested
 * objects, and each child is written recursively with named set to true. deserialize walks the
 * resulting nodes by property name and rebuilds the same tree, creating a fresh EntityWork for
 * each child node.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * EntityWork Server/Client implementation
 */

public class EntityWork extends Serializable{
	
	EntityVersion mEntity;
	ArrayList<EntityWork> mChildrens;
	ArrayList<String> mHiddenFields;
	FilterGroup mDefaultFilter;

	/**
	 * Starts both lists empty so the getters and serialize see empty lists rather than null; the
	 * entity and the default filter stay null.
	 */
	public EntityWork() {
		this.mChildrens = new ArrayList<EntityWork>();
		this.mHiddenFields = new ArrayList<String>();
	}
	
	/**
	 * Constructor class.
	 * @param mEntity
	 * @param mChildrens
	 * @param mHiddenFields
	 * @param mFilterGroup
	 */
	public EntityWork(EntityVersion mEntity, ArrayList<EntityWork> mChildrens,
					  ArrayList<String> mHiddenFields, FilterGroup mFilterGroup) {
		// Stores the given lists by reference, so later changes the caller makes to them show up
		// here; any argument may be null, and serialize skips a null section's content.
		this.mEntity = mEntity;
		this.mChildrens = mChildrens;
		this.mHiddenFields = mHiddenFields;
		this.mDefaultFilter = mFilterGroup;
	}

	public EntityVersion getEntity() {
		return mEntity;
	}

	public void setEntity(EntityVersion mEntity) {
		this.mEntity = mEntity;
	}

	public ArrayList<EntityWork> getChildrens() {
		return mChildrens;
	}

	public void setChildrens(ArrayList<EntityWork> mChildrens) {
		this.mChildrens = mChildrens;
	}

	public ArrayList<String> getHiddenFields() {
		return mHiddenFields;
	}

	public void setHiddenFields(ArrayList<String> mHiddenFields) {
		this.mHiddenFields = mHiddenFields;
	}
	
	public FilterGroup getDefaultFilter() {
		return mDefaultFilter;
	}

	public void setDefaultFilter(FilterGroup mFilterGroup) {
		this.mDefaultFilter = mFilterGroup;
	}

	@Override
	public void serialize(Serializer serializer, boolean named) {
		// The named flag picks the wrapper name: true when this object is a list element, as for
		// each child below, and false when it is written inline under a parent property.
		String prefix = (named) ? "EntityWork" : "";
		serializer.initData(prefix);
	    super.serialize(serializer, named);     

		serializer.addProperty("entity", null);
		if (mEntity != null)
			mEntity.serialize(serializer, false);

		// Children are written with named set to true, so each one gets its own EntityWork wrapper
		// and deserialize can read one node per child.
		serializer.addProperty("childrens", null);
		if (mChildrens != null)
			for (EntityWork entityWork : mChildrens) 
				entityWork.serialize(serializer, true);
		
		serializer.addProperty("HiddenFields", null);
		if (mHiddenFields != null)
			for (String hiddenField : mHiddenFields) 
				serializer.addProperty("string", hiddenField);

		serializer.addProperty("defaultFilter", null);
		if (mDefaultFilter != null)
			mDefaultFilter.serialize(serializer, false);

		serializer.endData(named);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> serializedNodes) {
		if (serializedNodes == null)
			return;
		
		String propertyName;
		for (Serializer.SerializedNode serializedNode : serializedNodes) {
			// Names go through clearProperty before matching, unlike the other classes here, which
			// compare raw node names.
			propertyName = clearProperty(serializedNode.name);
			
			if (propertyName.equals("entity")) { 
				// An empty or missing list leaves mEntity at its previous value instead of
				// clearing it.
				if (serializedNode.list != null && serializedNode.list.size() > 0) {
					this.mEntity = new EntityVersion();
					this.mEntity.deserialize(serializedNode.list);
				}
			}
			else if (propertyName.equals("childrens")) {
				// The children list is replaced even when the node has no content, so an empty
				// section gives an empty list, not null.
				this.mChildrens = new ArrayList<EntityWork>();
				if (serializedNode.list != null && serializedNode.list.size() > 0)
					for (Serializer.SerializedNode node : serializedNode.list) {
						EntityWork entityWork = new EntityWork();
						// Only the child node's list is passed on; the child node's own name is
						// not checked.
						entityWork.deserialize(node.list);
						this.mChildrens.add(entityWork);	
					}
			} 
			else if (propertyName.equals("HiddenFields")) {
				this.mHiddenFields = new ArrayList<String>();
				if (serializedNode.list != null && serializedNode.list.size() > 0)
					for (Serializer.SerializedNode node : serializedNode.list) {
						if (node.name.equals("string"))
							this.mHiddenFields.add(node.value);	
					}
			} 
			else if (propertyName.equals("defaultFilter")) {
				if (serializedNode.list != null && serializedNode.list.size() > 0) {
					this.mDefaultFilter = new FilterGroup();
					this.mDefaultFilter.deserialize(serializedNode.list);
			    }
			}
			
		}
	}
	
	
	
	
}
