/*
 * Describes an inspection over several applications: an array of ApplicationEntities, an array of
 * FilterVariable items and a records-per-file count, converted to and from the Serializer node
 * form. serialize writes an "Applications" or "FilterVariables" property and then nests each
 * element under its own type-named node; it always writes RecordsPerFile. deserialize rebuilds
 * fresh arrays from those child lists by calling each element's own deserialize.
 * ApplicationEntities.deserialize in turn builds its EntityUpdateInspectorBase items, so one call
 * restores the whole tree.
 */
package com.obrovio.data.services.inspector.v2;

import com.obrovio.utils.serializer.Serializable;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.utils.serializer.Serializer.SerializedNode;

import java.util.ArrayList;

/**
 * applications inspection, by multiple params
 */

public class ApplicationsInspector extends Serializable {

    private ApplicationEntities[] mApplications;
    private FilterVariable[] mFilterVariables;
    /**
     * This is 0 after the no-argument constructor, and -1 after deserialize meets a non-numeric
     * value.
     */
    private int mRecordsPerFile;

    public ApplicationsInspector() { }

    public ApplicationsInspector(ApplicationEntities[] apps, FilterVariable[] filterVariables, int recordsPerFile) {
        mApplications = apps;
        mFilterVariables = filterVariables;
        mRecordsPerFile = recordsPerFile;
    }

    public ApplicationEntities[] getApplications() {
        return mApplications;
    }

    public void setApplications(ApplicationEntities[] apps) {
        mApplications = apps;
    }

    public FilterVariable[] getFilterVariables() {
        return mFilterVariables;
    }

    public void setFilterVariables(FilterVariable[] filterVars) {
        mFilterVariables = filterVars;
    }

    public int getRecordsPerFile() {
        return mRecordsPerFile;
    }

    public void setRecordsPerFile(int recordsPerFile) {
        mRecordsPerFile = recordsPerFile;
    }

    @Override
    public void serialize(Serializer serializer, boolean flagOfNode) {
        serializer.initData(flagOfNode ? "ApplicationsInspector" : "");
        super.serialize(serializer, flagOfNode);
        // A null array writes no property, so deserialize will leave the matching field as it was.
        if (mApplications != null) {
            serializer.addProperty("Applications", null);
            for (ApplicationEntities n : mApplications) {
                n.serialize(serializer, true);
            }
        }
        if (mFilterVariables != null) {
            serializer.addProperty("FilterVariables", null);
            for (FilterVariable n : mFilterVariables) {
                n.serialize(serializer, true);
            }
        }
        serializer.addProperty("RecordsPerFile", String.valueOf(mRecordsPerFile));
        serializer.endData(flagOfNode);
    }

    @Override
    public void deserialize(ArrayList<SerializedNode> items) {
        if (items != null) {
            for (SerializedNode node : items) {
                if (node.name.equals("Applications")) {
                    // An empty or missing list keeps the current array. Otherwise the new array
                    // has exactly node.list.size() elements, filled in list order.
                    if (node.list != null && node.list.size() > 0) {
                        ApplicationEntities n;
                        mApplications = new ApplicationEntities[node.list.size()];
                        int i = 0;
                        for (SerializedNode nodeObj : node.list) {
                            n = new ApplicationEntities();
                            n.deserialize(nodeObj.list);
                            mApplications[i++] = n;
                        }
                    }
                } else if (node.name.equals("FilterVariables")) {
                    if (node.list != null && node.list.size() > 0) {
                        FilterVariable n;
                        mFilterVariables = new FilterVariable[node.list.size()];
                        int i = 0;
                        for (SerializedNode nodeObj : node.list) {
                            n = new FilterVariable();
                            n.deserialize(nodeObj.list);
                            mFilterVariables[i++] = n;
                        }
                    }
                } else if (node.name.equals("RecordsPerFile")) {
                    try {
                        mRecordsPerFile = Integer.parseInt(node.value);
                    } catch (NumberFormatException e) {
                        mRecordsPerFile = -1;
                    }
                }
            }
        }
    }

    @Override
    public String toString() {
        // Format: all application strings back to back with no separator, then "|", then each
        // non-null filter variable followed by ";". Example: apps rendering as "5" and
        // "6[1-2(d){};]" with no filters give "56[1-2(d){};]|".
        StringBuilder builder = new StringBuilder();
        if (mApplications != null && mApplications.length > 0) {
            for (ApplicationEntities row : mApplications) {
                if (row != null) {
                    builder.append(row.toString());
                }
            }
        }
        builder.append("|");
        if (mFilterVariables != null && mFilterVariables.length > 0) {
            for (FilterVariable row : mFilterVariables) {
                if (row != null) {
                    builder.append(row.toString());
                    builder.append(";");
                }
            }
        }
        return builder.toString();
    }
}
