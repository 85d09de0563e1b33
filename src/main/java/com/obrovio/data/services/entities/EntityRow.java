/*
 * Holds one named table row as an ordered list of name/value text columns and converts it to and
 * from the Serializer's node form. Lookup is by exact name, and addColumn and setColumnValue
 * overwrite the first column with that name instead of appending a duplicate. On the way out, '$'
 * in column names becomes a hex escape and dd/MM/yyyy HH:mm:ss values are rewritten by
 * DateTime.getNETDateTime. On the way in, the escapes are decoded and ISO values with a +HH:MM
 * offset are turned back into dd/MM/yyyy text. clone gives the copy its own list of cloned
 * columns.
 */
package com.obrovio.data.services.entities;

import com.obrovio.data.Configuration;
import com.obrovio.utils.DateTime;
import com.obrovio.utils.Regex;
import com.obrovio.utils.StringToHex;
import com.obrovio.utils.serializer.ISerializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntityRow implements ISerializable, Cloneable
{
	// Constantes
	static final String MILLIS_PART_REGEX = "\\.\\d{1,3}";
	/**
	 * Matches a T between date and time, an optional one to three fractional-second digits and a
	 * required +HH:MM offset, so a value ending in Z or a negative offset does not match this
	 * pattern.
	 */
	final static String NET_DATETIME_REGEX = "\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2}(" + MILLIS_PART_REGEX + "){0,1}\\+\\d{2}:\\d{2}";
	/**
	 * Anchored at both ends, so only a value that is exactly a dd/MM/yyyy HH:mm:ss timestamp, with
	 * no milliseconds, is converted in serialize.
	 */
	final static String AMPLUS_DATETIME_REGEX = "^\\d{2}/\\d{2}/\\d{4} \\d{2}:\\d{2}:\\d{2}$"; // dd/MM/yyyy HH:mm:ss
	
	/**
	 * serialize uses this as the parent tag name when serializeParentTag is true.
	 */
	String mTableName;
	int mRowId;
	/**
	 * Kept in insertion order, and getColumnAt indexes straight into it; several methods allow it
	 * to be null after setColumns(null).
	 */
	ArrayList<EntityColumn> mColumns;

	public EntityRow()
	{
		mColumns = new ArrayList<EntityColumn>();
	}

	public EntityRow(String tableName)
	{
		mColumns = new ArrayList<EntityColumn>();
		mTableName = tableName;
		mRowId = 0;
	}
	
	public EntityRow(String tableName, int rowId)
	{
		mColumns = new ArrayList<EntityColumn>();
		mTableName = tableName;
		mRowId = rowId;
	}
	
	/**
	 * Stores the given list itself, so later changes made through either reference affect both.
	 */
	public EntityRow(String tableName, ArrayList<EntityColumn> columns, int rowId)
	{
		mTableName = tableName;
		mColumns = columns;
		mRowId = rowId;
	}
	
	public String getTableName()
	{
		return mTableName;
	}

	public void setTableName(String tableName)
	{
		this.mTableName = tableName;
	}

	public ArrayList<EntityColumn> getColumns()
	{
		return mColumns;
	}

	public void setColumns(ArrayList<EntityColumn> columns)
	{
		this.mColumns = columns;
	}

	public int getRowId()
	{
		return mRowId;
	}

	public void setRowId(int rowId)
	{
		this.mRowId = rowId;
	}

	/**
	 * The name comparison is case-sensitive. On a match, only the value is copied into the
	 * existing column, which keeps its position, and the passed column object is not stored.
	 */
	public void addColumn(EntityColumn column)
	{
		for(EntityColumn col : mColumns)
			if(col.getName().equals(column.getName()))
			{
				col.setValue(column.getValue());
				return;
			}
		
		mColumns.add(column);
	}
	
	public void addColumn(String name, Object value)
	{
		addColumn(new EntityColumn(name, value));
	}

	/**
	 * Returns the first match's value, or null when the list is null, no column has that name, or
	 * the column's value is null.
	 */
	public String getColumnValue(String columnName)
	{
		if(mColumns != null)
			for(EntityColumn col : mColumns)
				if(col.getName().equals(columnName))
					return col.getValue();
		
		return null;
	}

	/**
	 * Unlike addColumn, this creates the list when it is null before appending the new column.
	 */
	public void setColumnValue(String columnName, String value)
	{
		if(mColumns != null)
		{
			for(EntityColumn col : mColumns)
				if(col.getName().equals(columnName))
				{
					col.setValue(value);
					return;
				}
		}
		else mColumns = new ArrayList<EntityColumn>();
		
		mColumns.add(new EntityColumn(columnName, value));
	}

	public void clearColumns()
	{
		if(mColumns != null)
			mColumns.clear();
	}

	public EntityColumn getColumnAt(int position)
	{
		if(mColumns != null)
			return mColumns.get(position);
		return null;
	}

	public int getColumnsSize()
	{
		if(mColumns != null)
			return mColumns.size();
		return 0;
	}

	public boolean containsColumn(String name)
	{
		if(mColumns != null)
			for(EntityColumn col : mColumns)
				if(col.getName().equals(name))
					return true;
		
		return false;
	}
	
	public void deleteColumn(EntityColumn column)
	{
		deleteColumn(column.getName());
	}
	
	/**
	 * Removes only the first column with the name; an unknown name changes nothing.
	 */
	public void deleteColumn(String name)
	{
		for (int i=0; i < mColumns.size(); i++)
		{
			if (mColumns.get(i).getName().equals(name))
			{
				mColumns.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Decodes every _xHHHH_ sequence to its character: _x0024_ parses 0024 as hex 36 and becomes
	 * '$'. quoteReplacement stops a decoded '$' or backslash from being read as a group reference.
	 */
	private String replaceHexCode(String target)
	{
		Matcher matcher = Pattern.compile("_x([0-9a-fA-F]{4})_").matcher(target);
		StringBuffer sb = new StringBuffer();
		while(matcher.find())
			matcher.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(matcher.group(1), 16))));
		matcher.appendTail(sb);
		
		return sb.toString();
	}

	/**
	 * Replaces each occurrence of target with _x00, the hex text from StringToHex and a closing
	 * underscore; the fixed 00 pads a two-digit code to the four digits that replaceHexCode reads.
	 */
	private String putHexCode(String origin, String target)
	{
		return origin.replace(target, String.format("_x00%s_", StringToHex.convertStringToHex(target)));
	}
	
	public void serialize(Serializer serializer, boolean serializeParentTag)
	{
		// With serializeParentTag false, the data is opened with an empty name, and endData
		// receives the same flag.
		serializer.initData(serializeParentTag ? mTableName : "", true);
		
		// Null columns and columns with a null value are left out, so after a round trip they are
		// absent rather than empty.
		if(mColumns != null)
			for(EntityColumn col : mColumns)
				if(col != null && col.getValue() != null)
					try
					{
						String columnName = putHexCode(col.getName(), "$");
						String columnValue = col.getValue();

						// Si encuentro el formato de fecha y hora especial, lo convierte a NET
						if(Regex.validate(AMPLUS_DATETIME_REGEX, columnValue))
							columnValue = DateTime.getNETDateTime(columnValue, Configuration.isUseDatetimeOffset());

						serializer.addProperty(columnName, String.valueOf(columnValue), true);
					}
					catch (Exception ex)
					{
						// A failure on one column is printed and the loop goes on, so the output
						// can lack that column.
						ex.printStackTrace();
					}
		
		serializer.endData(serializeParentTag);
	}

	public void deserialize(ArrayList<Serializer.SerializedNode> nodeList)
	{
		// Replaces any existing columns; a null nodeList leaves the row with an empty list.
		mColumns = new ArrayList<EntityColumn>();
		
		if(nodeList != null)
			for (Serializer.SerializedNode node : nodeList)
			{
				String columnName = replaceHexCode(node.name);
				String columnValue = node.value == null ? "" : node.value;

				// Si encuentro el formato de fecha especial, lo convierte a la convención forms
				if(Regex.validate(NET_DATETIME_REGEX, columnValue))
				{
					// The $HDN_DateTime column keeps its milliseconds when converted, while other
					// columns drop them; for those, Configuration.isUseDatetimeOffsetGet picks
					// whether the source pattern includes the zone offset.
					if (columnName.equals("$HDN_DateTime"))
						columnValue = DateTime.convertDateTime(columnValue, "yyyy-MM-dd'T'HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss.SSS");
					else
						if(Configuration.isUseDatetimeOffsetGet())
							columnValue = DateTime.convertDateTime(columnValue, "yyyy-MM-dd'T'HH:mm:ss.SSSZ", "dd/MM/yyyy HH:mm:ss");
						else
							columnValue = DateTime.convertDateTime(columnValue, "yyyy-MM-dd'T'HH:mm:ss.SSS", "dd/MM/yyyy HH:mm:ss");
				}

				mColumns.add(new EntityColumn(columnName, columnValue));
			}
	}

	public EntityRow clone()
	{
		EntityRow result = new EntityRow();
		try
		{
			// super.clone copies mTableName and mRowId; the column list is then rebuilt from
			// per-column clones, so the copy does not share the original's list.
			result = (EntityRow) super.clone();
			ArrayList<EntityColumn> newColumns = new ArrayList<EntityColumn>();
			for(EntityColumn col : mColumns)
				newColumns.add(col.clone());
			result.setColumns(newColumns);
		}
		catch (CloneNotSupportedException e)
		{
			e.printStackTrace();
			result = this;
		}
		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// Shows each name with its value's length instead of the value, so a column Name holding
		// "hello" appears as Name(5), followed by a comma.
		for(EntityColumn col : mColumns)
			sb.append(col.getName()).append("(").append((col.getValue() == null) ? "null" : String.valueOf(col.getValue().length())).append("), ");

		return sb.toString();
	}
}
