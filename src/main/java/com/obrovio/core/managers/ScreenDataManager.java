/*
 * Cascades a combo selection on a screen into the combos that depend on it. The changed field's
 * GET data binding gives its entity, and every relation whose source is that entity names a
 * destination entity. Each other combo whose GET binding reads that destination entity is cleared
 * and refilled from the database, filtered by the selected value. The method then recurses from
 * that combo, so chained dependants update in turn. A visited set of field ids, shared through the
 * recursion, stops cycles, and all binding lookups walk the screens and controls of Global._App's
 * DataBinding by name.
 */
package com.obrovio.core.managers;

import com.obrovio.core.data.html.ComboField;
import com.obrovio.core.data.html.ComboFilterField;
import com.obrovio.core.data.html.Components;
import com.obrovio.core.data.html.ScreenDefinition;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.applications.DataBinding;
import com.obrovio.data.services.applications.DataBindingControl;
import com.obrovio.data.services.applications.DataBindingField;
import com.obrovio.data.services.applications.DataBindingScreen;
import com.obrovio.data.services.applications.DefinitionSchema;
import com.obrovio.data.services.applications.RelationSchema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ScreenDataManager {

    /**
     * Public entry point; starts the cascade with a fresh, empty visited set so each call can walk
     * the whole chain again.
     */
    public static void selectionChange(final ScreenDefinition formDefinition, final String fieldId) {
        selectionChange(formDefinition, fieldId, new HashSet<String>());
    }

    private static void selectionChange(final ScreenDefinition formDefinition, final String fieldId, final Set<String> visited) {
        // Set.add returns false for an id already present, so a cycle such as A → B → A stops at
        // the second A. A field reached twice is still refilled by the caller each time, but its
        // own dependants are walked only once.
        if (!visited.add(fieldId)) {
            return;
        }
        Components components = formDefinition.getComponents();

        // True when either array is non-empty. The later getAllComboFields call returns null only
        // when both arrays are null, so this check keeps the loop below from getting a null array.
        boolean hasFields;
        if (components.getCombofield() != null && components.getCombofield().length > 0) {
            hasFields = true;
        } else if (components.getCombofilterfield() != null && components.getCombofilterfield().length > 0) {
            hasFields = true;
        } else {
            hasFields = false;
        }


        if (hasFields) {
            // ****** LOOKING FOR SELECTOR = SOURCE FIELD ******
            ComboField sourceFieldSelector = getComboFieldByName(components, fieldId);
            if (sourceFieldSelector != null) {
                // Get binding data from selector
                DataBinding dataBindings = Global._App.getDataBinding();    
                // Entity of the selector's first GET binding field. It is null when the screen or
                // control has no binding or no GET field, and then nothing is cascaded.
                String bindEntitySelector = getEntityFromDataBindingFieldGET(dataBindings, formDefinition.getId(), sourceFieldSelector.getId());

                if (bindEntitySelector != null) {
                    // Get relations whose source entity is the selector's entity
                    RelationSchema[] relations = getRelationsBySourceEntity(
                            Global._App.getSchemaVersion().getDefinitionSchema(), bindEntitySelector);

                    if (relations != null && relations.length > 0) {

                        for (RelationSchema relation : relations) {
                            if (relation != null) {
                                // ****** LOOKING FOR TARGET FIELD ******
                                ComboField[] comboFields = getAllComboFields(components);

                                // The merged array holds plain combos first, then combo filter
                                // fields, so targets can be of either kind.
                                for (ComboField field : comboFields) {
                                    // IGNORE FIELD SELECTOR
                                    if (field.getId().equals(sourceFieldSelector.getId())) {
                                        continue;
                                    }

                                    // Get binding data from target
                                    String bindEntityTarget;
                                    bindEntityTarget = getEntityFromDataBindingFieldGET(dataBindings, formDefinition.getId(), field.getId());

                                    if (bindEntityTarget != null) {
                                        // Compare destination ENTITY RELATION and target ENTITY
                                        if (bindEntityTarget.equals(relation.getDestinationEntity())) {
                                            // Refill comes before the recursion, so the child's
                                            // new (empty) selection is what its own dependants
                                            // see.
                                            setComboChildFieldData(dataBindings, formDefinition.getId(), sourceFieldSelector, field, relation);
                                            // LOOKING FOR CHILDRENS FOR TARGET FIELD (recursively)
                                            selectionChange(formDefinition, field.getId(), visited);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Plain combos are searched before combo filter fields, and the first id match wins, so a
     * filter field that shares an id with a plain combo is never returned.
     */
    private static ComboField getComboFieldByName(final Components components, final String name) {
        ComboField[] comboFields = components.getCombofield();
        ComboFilterField[] comboFilterFields = components.getCombofilterfield();
        ComboField field = null;

        if (comboFields != null) {
            for (ComboField comboField : comboFields) {
                if (comboField.getId().equals(name)) {
                    field = comboField;
                    break;
                }
            }
        }

        if (field == null && comboFilterFields != null) {
            for (ComboFilterField comboField : comboFilterFields) {
                if (comboField.getId().equals(name)) {
                    field = comboField;
                    break;
                }
            }
        }

        return field;
    }

    /**
     * With only one array present, that array itself is returned. With both present, a new array
     * holds the plain combos followed by the filter fields, e.g. lengths 2 and 3 give a length 5
     * array. Null comes back only when both are null.
     */
    private static ComboField[] getAllComboFields(final Components components) {
        ComboField[] comboFields = components.getCombofield();
        ComboFilterField[] comboFilterFields = components.getCombofilterfield();
        ComboField[] mergedFields;

        if (comboFields == null && comboFilterFields == null) {
            mergedFields = null;
        } else if (comboFields != null && comboFilterFields == null) {
            mergedFields = comboFields;
        } else if (comboFilterFields != null && comboFields == null) {
            mergedFields = comboFilterFields;
        } else {
            mergedFields = new ComboField[comboFields.length + comboFilterFields.length];
            System.arraycopy(comboFields, 0, mergedFields, 0, comboFields.length);
            System.arraycopy(comboFilterFields, 0, mergedFields, comboFields.length, comboFilterFields.length);
        }

        return mergedFields;
    }

    /**
     * Linear scan of every relation in the schema. The result is in schema order and is an empty
     * array, not null, when no relation starts at sourceEntity.
     */
    private static RelationSchema[] getRelationsBySourceEntity(
            final DefinitionSchema definition, final String sourceEntity) {

        RelationSchema[] relations;
        ArrayList<RelationSchema> relationList;

        relationList = new ArrayList<>();

        for (RelationSchema relation : definition.getRelations()) {
            if (relation.getSourceEntity().equals(sourceEntity)) {
                relationList.add(relation);
            }
        }

        relations = new RelationSchema[relationList.size()];
        relationList.toArray(relations);

        return relations;
    }

    private static void setComboChildFieldData(final DataBinding dataBindings,
                                               final String formName,
                                               final ComboField sourceComboField,
                                               final ComboField targetComboField,
                                               final RelationSchema relation) {

        String value;

        if (targetComboField == null) {
            return;
        }

        // The target is emptied before the source value is checked, so an empty source selection
        // leaves the dependent combo with no items and no selection.
        targetComboField.setSelected("");
        targetComboField.clearItems();

        value = sourceComboField.getSelectedValue();
        if (value != null && value.length() > 0) {
            HashMap<String, String>[] data;
            String destinationEntity = relation.getDestinationEntity();
            String destinationField = relation.getDestinationField();
            // GET field names in binding order. Index 0 is read as each item's value and index 1
            // as its text, so the target's binding needs at least two GET fields.
            String[] destinationProperties = getFieldNamesFromDataBindingGET(Global._App.getDataBinding(), formName, targetComboField.getId());
            HashMap<String, String> filter = new HashMap<>();
            // Single equality filter: the relation's destination field must equal the selected
            // source value, e.g. destinationField "countryId" = "ES".
            filter.put(destinationField, value);

            data = Global.getDatabaseManager().getData(destinationEntity, destinationProperties, filter);
            if (data != null && data.length > 0) {
                for (HashMap<String, String> datum : data) {
                    String selectvalue = datum.get(destinationProperties[0]);
                    // Passes the second property's value first and the first property's value
                    // (selectvalue) second. With GET fields ["id","name"], a row {id=7,
                    // name=Madrid} adds ("Madrid", "7").
                    targetComboField.addComboItem(datum.get(destinationProperties[1]), selectvalue);
                }
            }
        }
    }

    /**
     * Returns the field list of the first matching control inside a screen with the given name. If
     * a same-named screen lacks the control, later screens are still tried; null when nothing
     * matches.
     */
    private static ArrayList<DataBindingField> getBindingFields(final DataBinding dataBindings, 
                                                                final String screenName, 
                                                                final String controlName) {
        
        for (DataBindingScreen bindingScreen : dataBindings.getScreens()) {
            if (bindingScreen.getName().equals(screenName)) {
                for (DataBindingControl bindingControl : bindingScreen.getControls()) {
                    if (bindingControl.getName().equals(controlName)) {
                        return bindingControl.getFields();
                    }
                }
            }
        }
        
        return null;    
    }
    

    /**
     * Only the first GET field counts; its entity name identifies what the control reads.
     */
    private static String getEntityFromDataBindingFieldGET(final DataBinding dataBindings, 
                                                           final String screenName,
                                                           final String controlName) {

        ArrayList<DataBindingField> bindingFields = getBindingFields(dataBindings, screenName, controlName);
        if (bindingFields != null && bindingFields.size() > 0) {
            for (DataBindingField dataBindingField : bindingFields) {
                if (dataBindingField.getType() == DataBindingField.DataBindingFieldType.GET) {
                    return dataBindingField.getEntityName();
                }
            }
        }
        
        return null;
    }
    
    /**
     * Names of all GET fields in order; returns an empty array, never null, when the control is
     * unbound or has no GET fields.
     */
    private static String[] getFieldNamesFromDataBindingGET(final DataBinding dataBindings,
                                                              final String screenName,
                                                              final String controlName) {

        String[] fieldNames;
        ArrayList<DataBindingField> fields;
        ArrayList<String> fieldList = new ArrayList<>();

        fields = getBindingFields(dataBindings, screenName, controlName);
        if (fields != null && fields.size() > 0) {

            for (DataBindingField field : fields) {
                if (field.getType() == DataBindingField.DataBindingFieldType.GET) {
                        fieldList.add(field.getName());
                }
            }
        }

        fieldNames = new String[fieldList.size()];
        fieldList.toArray(fieldNames);
        
        return fieldNames;
    }
    
}
