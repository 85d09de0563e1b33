/*
 * Describes one version of an entity: identifiers, name, number, published flag, field list, XML
 * map and schema text, assembly, TipoDescarga, default filter and the serialized row data. Rows
 * live in the Entity inside mXmlDataSerialized. hasRows, getRows, getRowsCount and clearRows reach
 * through that chain and treat a missing link as no rows. serialize writes the fields in a fixed
 * order after the base class's output, and deserialize dispatches on each node's cleaned property
 * name, so both must agree on names such as IdEntity, Columns and assembly. clone deep-copies
 * identifiers and row data but only shallow-copies the column and row-state lists.
 */
package com.obrovio.data.services.entities;

import com.obrovio.data.services.Identifier;
import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class EntityVersion extends Serializable implements Cloneable
{
	// Constantes
	public class RowState
	{
		public final static String ADDED = "Added";
		public final static String DELETE = "Deleted";
		public final static String MODIFIED = "Modified";
		public final static String UNCHANGED = "Unchanged";
	}

	String mName;
	int mNumber;
	Identifier mIdEntity;
	Identifier mIdEntityVersion;
	ArrayList<FieldVersion> mColumns;
	/**
	 * deserialize fills this only from child nodes named string; serialize writes no XmlRowState
	 * node.
	 */
	ArrayList<String> mXmlRowState;
	/**
	 * Row data; every row accessor goes through its Entity. serialize writes no XmlDataSerialized
	 * node, though deserialize reads one.
	 */
	DataSerialized mXmlDataSerialized;
	String mXmlSchemaSerialized;
	String mXmlMapSerialized;
	Boolean mPublished;
	Assembly mAssembly;
	String mTipoDesarga;
	/**
	 * This field and mRegCount are read and written only through their setters and getters, never
	 * by the constructors, serialize or deserialize.
	 */
	String mFechaHora;
	int mRegCount;
	FilterGroup mDefaultFilter;

	public EntityVersion()
	{
		mColumns = new ArrayList<FieldVersion>();
		mXmlRowState = new ArrayList<String>();
	}

	/**
	 * Stores every passed reference as is, the lists included; mFechaHora and mRegCount keep their
	 * defaults, null and 0.
	 */
	public EntityVersion(Identifier idEntity, String name, Identifier idEntityVersion, int number, Boolean published, ArrayList<FieldVersion> columns,
                         ArrayList<String> xmlRowState, DataSerialized xmlDataSerialized, String xmlSchemaSerialized, String xmlMapSerialized, Assembly assembly, String tipoDesarga, FilterGroup defaultFilter)
	{
		mIdEntity = idEntity;
		mName = name;
		mIdEntityVersion = idEntityVersion;
		mNumber = number;
		mPublished = published;
		mColumns = columns;
		mXmlRowState = xmlRowState;
		mXmlDataSerialized = xmlDataSerialized;
		mXmlSchemaSerialized = xmlSchemaSerialized;
		mXmlMapSerialized = xmlMapSerialized;
		mAssembly = assembly;
		mTipoDesarga = tipoDesarga;
		mDefaultFilter = defaultFilter;
	}

	public Identifier getIdentity()
	{
		return mIdEntity;
	}

	public void setIdentity(Identifier idEntity)
	{
		mIdEntity = idEntity;
	}

	public String getName()
	{
		return mName;
	}

	public void setName(String name)
	{
		mName = name;
	}

	public Identifier getIdEntityVersion()
	{
		return mIdEntityVersion;
	}

	public void setIdEntityVersion(Identifier idEntityVersion)
	{
		mIdEntityVersion = idEntityVersion;
	}

	public int getNumber()
	{
		return mNumber;
	}

	public void setNumber(int number)
	{
		mNumber = number;
	}

	public Boolean getPublished()
	{
		return mPublished;
	}

	public void setPublished(Boolean published)
	{
		mPublished = published;
	}

	public ArrayList<FieldVersion> getColumns()
	{
		return mColumns;
	}

	public void setColumns(ArrayList<FieldVersion> columns)
	{
		mColumns = columns;
	}

	public ArrayList<String> getXmlRowState()
	{
		return mXmlRowState;
	}

	public void setXmlRowState(ArrayList<String> xmlRowState)
	{
		mXmlRowState = xmlRowState;
	}

	public DataSerialized getXmlDataSerialized()
	{
		return mXmlDataSerialized;
	}

	public void setXmlDataSerialized(DataSerialized xmlDataSerialized)
	{
		mXmlDataSerialized = xmlDataSerialized;
	}

	public String getXmlSchemaSerialized()
	{
		return mXmlSchemaSerialized;
	}

	public void setXmlSchemaSerialized(String xmlSchemaSerialized)
	{
		mXmlSchemaSerialized = xmlSchemaSerialized;
	}

	public String getXmlMapSerialized()
	{
		return mXmlMapSerialized;
	}

	public void setXmlMapSerialized(String xmlMapSerialized)
	{
		mXmlMapSerialized = xmlMapSerialized;
	}

	public Assembly getAssembly()
	{
		return mAssembly;
	}

	public void setAssembly(Assembly assembly)
	{
		mAssembly = assembly;
	}

	public String getTipoDescarga()
	{
		return mTipoDesarga;
	}

	public void setTipoDescarga(String tipoDescarga)
	{
		mTipoDesarga = tipoDescarga;
	}

	public String getFechaHora()
	{
		return mFechaHora;
	}

	public void setFechaHora(String fechaHora)
	{
		mFechaHora = fechaHora;
	}

	public int getRegCount()
	{
		return mRegCount;
	}

	public void setRegCount(int regCount)
	{
		mRegCount = regCount;
	}

	public FilterGroup getDefaultFilter()
	{
		return mDefaultFilter;
	}

	public void setDefaultFilter(FilterGroup defaultFilter)
	{
		mDefaultFilter = defaultFilter;
	}

	/**
	 * Requires mColumns to be non-null; names are matched exactly and case-sensitively.
	 */
	public boolean hasColumn(String columnName)
	{
		for(FieldVersion field : mColumns)
			if(field.getName().equals(columnName))
				return true;

		return false;
	}

	public FieldVersion getColumnByName(String columnName)
	{
		if(mColumns != null)
			for(FieldVersion field : mColumns)
				if(field.getName().equals(columnName))
					return field;

		return null;
	}

	/**
	 * True only when the data, its entity and its row list all exist and the list has at least one
	 * row.
	 */
	public boolean hasRows()
	{
		return mXmlDataSerialized != null && mXmlDataSerialized.getEntity() != null && mXmlDataSerialized.getEntity().getRows() != null && mXmlDataSerialized.getEntity().getRows().size() > 0;
	}

	/**
	 * Returns null, not an empty list, when there are no rows, so callers must check before
	 * iterating.
	 */
	public ArrayList<EntityRow> getRows()
	{
		if(hasRows())
			return mXmlDataSerialized.getEntity().getRows();
		else return null;
	}

	/**
	 * Afterwards an Entity named after mName is always present; one that already exists is emptied
	 * in place rather than replaced.
	 */
	public void clearRows()
	{
		if(mXmlDataSerialized == null)
			mXmlDataSerialized = new DataSerialized(new Entity(mName));
		else if(mXmlDataSerialized.getEntity() == null)
			mXmlDataSerialized.setEntity(new Entity(mName));
		else mXmlDataSerialized.getEntity().clearRows();
	}

	public int getRowsCount()
	{
		if(hasRows())
			return mXmlDataSerialized.getEntity().getRows().size();
		else return 0;
	}

	@Override
	public void serialize(Serializer serializer, boolean serializeParentTag)
	{
		// The base class writes its own properties first inside the opened tag; each field then
		// follows in a fixed sequence that deserialize matches by name.
		serializer.initData(serializeParentTag ? "EntityVersion" : "");

		super.serialize(serializer, serializeParentTag);

		// Nested objects follow one pattern: a property with a null value, then the child
		// serializes itself without its own parent tag. When the child is null, only the empty
		// property is written.
		serializer.addProperty(getProperty("IdEntity"), null);
		if(mIdEntity != null)
			mIdEntity.serialize(serializer, false);

		serializer.addProperty(getProperty("Name"), mName);

		serializer.addProperty(getProperty("Columns"), null);
		// Each field version is written with its own parent tag, unlike the other nested objects.
		if(mColumns != null)
			for(FieldVersion field : mColumns)
				field.serialize(serializer, true);

		serializer.addProperty(getProperty("IdEntityVersion"), null);
		if(mIdEntityVersion != null)
			mIdEntityVersion.serialize(serializer, false);

		serializer.addProperty(getProperty("Number"), String.valueOf(mNumber));
		// A null mPublished is written as the text null, which deserialize turns into false.
		serializer.addProperty(getProperty("Published"), String.valueOf(mPublished));

		// A value that already contains a CDATA marker is passed through; otherwise it is wrapped,
		// and a null value becomes an empty CDATA section. The property name here is literal
		// rather than going through getProperty.
		if(mXmlMapSerialized != null)
		{
			StringBuilder sb = new StringBuilder(mXmlMapSerialized);
			if(!mXmlMapSerialized.contains("![CDATA["))
			{
				sb.insert(0, "<![CDATA[");
				sb.append("]]>");
			}
			serializer.addProperty("XmlMapSerialized", sb.toString().trim());
		}
		else serializer.addProperty("XmlMapSerialized", "<![CDATA[]]>");

		if(mXmlSchemaSerialized != null)
		{
			StringBuilder sb = new StringBuilder(mXmlSchemaSerialized);
			if(!mXmlSchemaSerialized.contains("![CDATA["))
			{
				sb.insert(0, "<![CDATA[");
				sb.append("]]>");
			}
			serializer.addProperty("XmlSchemaSerialized", sb.toString().trim());
		}
		else serializer.addProperty("XmlSchemaSerialized", "<![CDATA[]]>");

		serializer.addProperty(getProperty("assembly"), null);
		if(mAssembly != null)
			mAssembly.serialize(serializer, false);

		// Written only when non-null, as is defaultFilter, so on reading, an absent node leaves
		// the field unchanged.
		if(mTipoDesarga != null)
			serializer.addProperty("TipoDescarga", mTipoDesarga);

		if(mDefaultFilter != null)
		{
			serializer.addProperty("defaultFilter", null);
			mDefaultFilter.serialize(serializer, false);
		}
		
		serializer.endData(serializeParentTag);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodeList)
	{
		// Nodes whose cleaned name matches no branch are ignored, and fields with no matching node
		// keep their current values.
		if(nodeList != null)
			for(Serializer.SerializedNode node : nodeList)
			{
				String property = clearProperty(node.name);
				if(property.equals("IdEntity"))
				{
					// A nested object is only replaced when the node has children; an empty node
					// keeps the previous identifier.
					if(node.list != null && node.list.size() > 0)
					{
						mIdEntity = new Identifier();
						mIdEntity.deserialize(node.list);
					}
				}
				else if(property.equals("IdEntityVersion"))
				{
					if(node.list != null && node.list.size() > 0)
					{
						mIdEntityVersion = new Identifier();
						mIdEntityVersion.deserialize(node.list);
					}
				}
				else if(property.equals("Name"))
					mName = node.value;
				else if(property.equals("Number"))
					try
					{
						// An unparsable or null value sets the number to 0.
						mNumber = Integer.parseInt(node.value);
					}
					catch (NumberFormatException ex)
					{
						mNumber = 0;
					}

				else if(property.equals("Columns"))
				{
					// Each child node only wraps the data, so its own child list is what
					// FieldVersion reads. The list is reset even when the node is empty.
					mColumns = new ArrayList<FieldVersion>();
					if(node.list != null && node.list.size() > 0)
						for(Serializer.SerializedNode nodeField : node.list)
						{
							FieldVersion field = new FieldVersion();
							field.deserialize(nodeField.list);
							mColumns.add(field);
						}
				}
				else if(property.equals("XmlDataSerialized"))
				{
					if(node.list != null && node.list.size() > 0)
					{
						mXmlDataSerialized = new DataSerialized();
						mXmlDataSerialized.deserialize(node.list);
					}
				}
				else if(property.equals("XmlSchemaSerialized"))
					mXmlSchemaSerialized = node.value;
				else if(property.equals("XmlRowState"))
				{
					// Only children named string are kept, in order; any other child is skipped.
					mXmlRowState = new ArrayList<String>();
					if(node.list != null && node.list.size() > 0)
						for(Serializer.SerializedNode nodeRowState : node.list)
							if(nodeRowState.name.equals("string"))
								mXmlRowState.add(nodeRowState.value);
				}
				else if(property.equals("XmlMapSerialized"))
					mXmlMapSerialized = node.value;
				else if(property.equals("Published"))
					mPublished = Boolean.parseBoolean(node.value);
				else if(property.equals("assembly"))
				{
					if(node.list != null && node.list.size() > 0)
					{
						mAssembly = new Assembly();
						mAssembly.deserialize(node.list);
					}
				}
				else if(property.equals("TipoDescarga"))
					mTipoDesarga = node.value;
				else if(property.equals("defaultFilter"))
					if(node.list != null && node.list.size() > 0)
					{
						mDefaultFilter = new FilterGroup();
						mDefaultFilter.deserialize(node.list);
					}

			}
	}

	@Override
	public EntityVersion clone()
	{
		EntityVersion result = new EntityVersion();
		try
		{
			// super.clone copies every field reference. Identifiers and row data are then replaced
			// by their clones, while the columns and row-state lists become new lists holding the
			// same elements. mAssembly and mDefaultFilter stay shared with the original.
			result = (EntityVersion) super.clone();
			if(mIdEntity != null)
				result.setIdentity(mIdEntity.clone());
			if(mIdEntityVersion != null)
				result.setIdEntityVersion(mIdEntityVersion.clone());
			if(mXmlDataSerialized != null)
				result.setXmlDataSerialized(mXmlDataSerialized.clone());
			if(mXmlRowState != null)
				result.setXmlRowState((ArrayList<String>) mXmlRowState.clone());
			if(mColumns != null)
				result.setColumns((ArrayList<FieldVersion>) mColumns.clone());
		}
		catch (CloneNotSupportedException ex)
		{
			// On this path the original itself is returned, so changes to the result alter it.
			ex.printStackTrace();
			result = this;
		}
		return result;
	}
}
