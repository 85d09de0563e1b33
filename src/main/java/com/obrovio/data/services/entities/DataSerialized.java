/*
 * Wraps an Entity as a DocumentElement block whose children are the entity's rows, each serialized
 * with its own root element, and rebuilds an Entity from such a block. clone copies the wrapper
 * together with a copy of the entity and its rows.
 */
package com.obrovio.data.services.entities;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;

import java.util.ArrayList;

public class DataSerialized extends Serializable implements Cloneable {
	Entity mEntity;

	public DataSerialized() {

	}

	public DataSerialized(Entity data) {
		mEntity = data;
	}

	public Entity getEntity() {
		return mEntity;
	}

	public void setEntity(Entity data) {
		this.mEntity = data;
	}

	@Override
	public void serialize(Serializer serializer, boolean createRoot) {
		serializer.initData((createRoot) ? "DataSerialized" : "");

		serializer.addProperty("DocumentElement", null, true);

		if (mEntity != null) {
			if (mEntity.getRows() != null) {
				for (EntityRow row : mEntity.getRows()) {
					row.serialize(serializer, true);
				}
			}
		}

		serializer.endData(createRoot);
	}

	@Override
	public void deserialize(ArrayList<Serializer.SerializedNode> nodes) {
		if (nodes != null) {
			for (Serializer.SerializedNode node : nodes) {
				if (node.name.equals("DocumentElement")) {
					mEntity = new Entity();

					ArrayList<EntityRow> rows = new ArrayList<EntityRow>();

					if (node.list != null && node.list.size() > 0) {
						for (Serializer.SerializedNode row : node.list) {
							EntityRow eRow = new EntityRow();

							// Each child's element name becomes the row's table name, and the
							// child's own nodes hold the row data.
							eRow.setTableName(row.name);

							eRow.deserialize(row.list);

							rows.add(eRow);

							// The entity name is overwritten for every row, so it ends up as the
							// last row's table name.
							mEntity.setName(eRow.getTableName());
						}

						// Rows are set only when there are children; otherwise the new Entity
						// keeps the empty list from its constructor.
						mEntity.setRows(rows);
					}
				}
			}
		}
	}

	@Override
	public DataSerialized clone() throws CloneNotSupportedException {
		DataSerialized result = new DataSerialized();

		try {
			result = (DataSerialized) super.clone();

			if (mEntity != null) {
				result.setEntity(mEntity.clone());
			}
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
			// If cloning fails, the stack trace is printed and this same instance is returned.
			result = this;
		}

		return result;
	}

	@Override
	public String toString() {
		return (mEntity != null) ? mEntity.toString() : "";
	}
}
