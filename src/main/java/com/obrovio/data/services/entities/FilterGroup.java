/*
 * Holds a list of Filter objects that toString joins with AND, writes that list to or reads it
 * from Serializer nodes, and deep-copies it. serialize and deserialize use a single "filters"
 * section with one named Filter element per entry.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

/**
 * FilterGroup Server/Client implementation
 */

public class FilterGroup extends Serializable implements Cloneable {
	
	ArrayList<Filter> mFilters;

	public FilterGroup() {
		mFilters = new ArrayList<Filter>();
	}

	/**
	 * Constructor class.
	 * @param mFilters array of filters
	 */
	public FilterGroup(ArrayList<Filter> mFilters) {
		// Keeps the caller's list by reference; serialize needs it to be non-null.
		this.mFilters = mFilters;
	}

	public ArrayList<Filter> getFilters() {
		return mFilters;
	}

	public void setFilters(ArrayList<Filter> mFilters) {
		this.mFilters = mFilters;
	}
	
	@Override
	public void serialize(Serializer serializer, boolean named) {
		String prefix = (named) ? "FilterGroup" : "";
		serializer.initData(prefix);
	    super.serialize(serializer, named);     

		serializer.addProperty("filters", null);
		// mFilters must be non-null here; the default constructor supplies an empty list, but
		// setFilters or the constructor may pass null.
		for (Filter f : mFilters) 
			f.serialize(serializer, true);

		serializer.endData(named);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> serializedNodes) {
		if (serializedNodes == null)
			return;
		
		for (Serializer.SerializedNode serializedNode : serializedNodes) {
			if (serializedNode.name.equals("filters")) {
				// A "filters" node always replaces the list, even when it has no entries.
				this.mFilters = new ArrayList<Filter>();
				if (serializedNode.list != null && serializedNode.list.size() > 0)
					for (Serializer.SerializedNode node : serializedNode.list) {
						Filter filter = new Filter();
						filter.deserialize(node.list);
						this.mFilters.add(filter);
					}
			}
		}
	}
	
	@Override
	public String toString() {
		StringBuilder valuesString = new StringBuilder();
		if(mFilters != null && mFilters.size() > 0) {
			for(Filter c : mFilters) {
				valuesString.append(c.toString());
				valuesString.append(" AND ");
			}
			// Drops the " AND " left after the last filter: "a Igual 1" and "b Mayor 2" give "a
			// Igual 1 AND b Mayor 2". An empty or null list gives "".
			valuesString.setLength(valuesString.length() - " AND ".length());
		}
		return valuesString.toString();
	}
	
	@Override
	public FilterGroup clone() {
		try {
			FilterGroup clone = (FilterGroup) super.clone();
			if(mFilters != null) {
				// Each filter is cloned, so edits to the copy's filters do not reach this group; a
				// null list stays null in the copy.
				ArrayList<Filter> columnas = new ArrayList<Filter>();
				for(Filter c : mFilters) {
					columnas.add(c.clone());
				}
				clone.setFilters(columnas);
			}
			return clone;
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return this;
	}
	
}
