/*
 * A ComboField with no added state or behavior; every constructor argument passes straight
 * through, so the type only marks the field as a filter, as in Components' separate
 * combofilterfield array.
 */
package com.obrovio.core.data.html;

import java.util.ArrayList;
import java.util.HashMap;

public class ComboFilterField extends ComboField {
    public ComboFilterField() {
    }

    public ComboFilterField(String id, String data_am_type, String data_am_permission, String data_am_control, String name, String _class, String data_am_options, String data_am_size, String value, ArrayList<HashMap<String, String>> items, String label) {
        super(id, data_am_type, data_am_permission, data_am_control, name, _class, data_am_options, data_am_size, value, items, label);
    }
}
