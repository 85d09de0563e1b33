/*
 * Flattens the thirteen typed field arrays of a Components object into one BaseField array, and
 * splits such an array back into typed arrays on a ScreenDefinition. getAllFields copies the
 * groups in a fixed order and counts a null group as empty. setAllFields passes the flat array to
 * one private filter per type, and each filter keeps the entries of its type in their incoming
 * order. A flat array from getAllFields can be passed to setAllFields to rebuild the groups. A
 * prefix for building inline JPEG data URIs is also kept here.
 */
package com.obrovio.core.data.html;

import java.util.ArrayList;

public class Html {
    public class Properties{
        /**
         * Prefix of a data URI for a base64-encoded JPEG; appending the image's base64 text gives
         * a value usable as an image source.
         */
        public static final String BASE64_HEADER = "data:image/jpeg;base64,";
    }

    /**
     * The result order is fixed: text, combo, list, list-filter, textarea, check, image, label,
     * password, combo-filter, date, time, then date-time fields, each group in its own array
     * order. comps must not be null, and null entries inside a group are copied as null.
     */
    public static BaseField[] getAllFields(Components comps){
        // Each count is 0 when its group array is null, so an absent group adds nothing to the
        // size and its loop below is skipped.
        int l_text = (comps.getTextfield() != null)?comps.getTextfield().length:0;
        int l_combo = (comps.getCombofield() != null)?comps.getCombofield().length:0;
        int l_list = (comps.getListfield() != null)?comps.getListfield().length:0;
        int l_list_filter = (comps.getListfilterfield() != null)?comps.getListfilterfield().length:0;
        int l_textarea = (comps.getTextarea() != null)?comps.getTextarea().length:0;
        int l_check = (comps.getCheckfield() != null)?comps.getCheckfield().length:0;
        int l_image = (comps.getImagefield() != null)?comps.getImagefield().length:0;
        int l_label = (comps.getLabelfield() != null)?comps.getLabelfield().length:0;
        int l_password = (comps.getPassword() != null)?comps.getPassword().length:0;
        int l_combo_filter = (comps.getCombofilterfield() != null)?comps.getCombofilterfield().length:0;
        int l_datepicker = (comps.getDatepicker() != null)?comps.getDatepicker().length:0;
        int l_timepicker = (comps.getTimepicker() != null)?comps.getTimepicker().length:0;
        int l_datetimepicker = (comps.getDatetimepicker() != null)?comps.getDatetimepicker().length:0;

        // The size is exact from the counts. For example, 2 text fields, a null combo group and 3
        // check fields give length 5, with text at indexes 0-1 and checks at 2-4.
        BaseField bfs[] = new BaseField[l_text+l_combo+l_list+l_list_filter+l_textarea+l_check+l_image+l_label+l_password+l_combo_filter+l_datepicker+l_timepicker+l_datetimepicker];

        // offset is the next free slot and carries on across all groups, so after the last loop it
        // equals bfs.length.
        int offset = 0;
        if(l_text > 0){
            for(int a=0;a<l_text;a++){
                bfs[offset++] = comps.getTextfield()[a];
            }
        }

        if(l_combo > 0){
            for(int a=0;a<l_combo;a++){
                bfs[offset++] = comps.getCombofield()[a];
            }
        }

        if(l_list > 0){
            for(int a=0;a<l_list;a++){
                bfs[offset++] = comps.getListfield()[a];
            }
        }

        if(l_list_filter > 0){
            for(int a=0;a<l_list_filter;a++){
                bfs[offset++] = comps.getListfilterfield()[a];
            }
        }

        if(l_textarea > 0){
            for(int a=0;a<l_textarea;a++){
                bfs[offset++] = comps.getTextarea()[a];
            }
        }

        if(l_check > 0){
            for(int a=0;a<l_check;a++){
                bfs[offset++] = comps.getCheckfield()[a];
            }
        }

        if(l_image > 0){
            for(int a=0;a<l_image;a++){
                bfs[offset++] = comps.getImagefield()[a];
            }
        }

        if(l_label > 0){
            for(int a=0;a<l_label;a++){
                bfs[offset++] = comps.getLabelfield()[a];
            }
        }

        if(l_password > 0){
            for(int a=0;a<l_password;a++){
                bfs[offset++] = comps.getPassword()[a];
            }
        }

        if(l_combo_filter > 0){
            for(int a=0;a<l_combo_filter;a++){
                bfs[offset++] = comps.getCombofilterfield()[a];
            }
        }

        if(l_datepicker > 0){
            for(int a=0;a<l_datepicker;a++){
                bfs[offset++] = comps.getDatepicker()[a];
            }
        }

        if(l_timepicker > 0){
            for(int a=0;a<l_timepicker;a++){
                bfs[offset++] = comps.getTimepicker()[a];
            }
        }

        if(l_datetimepicker > 0){
            for(int a=0;a<l_datetimepicker;a++){
                bfs[offset++] = comps.getDatetimepicker()[a];
            }
        }

        // The array is new, but its elements are the same field objects that comps holds, so a
        // change made to one shows through both.
        return bfs;
    }

    /**
     * Replaces all thirteen arrays on the screen's components, so a type with no entries in bfs
     * ends up as an empty array, not null. Does nothing if the screen or its components is null.
     * bfs itself must not be null, since every filter loops over it.
     */
    public static void setAllFields(ScreenDefinition screen_definition, BaseField bfs[]){
        if(screen_definition != null && screen_definition.getComponents() != null){
            screen_definition.getComponents().setTextfield(getTextFields(bfs));
            screen_definition.getComponents().setTextarea(getTextAreaFields(bfs));
            screen_definition.getComponents().setLabelfield(getLabelFields(bfs));
            screen_definition.getComponents().setPassword(getPasswordFields(bfs));
            screen_definition.getComponents().setCheckfield(getCheckFields(bfs));
            screen_definition.getComponents().setCombofield(getComboFields(bfs));
            screen_definition.getComponents().setListfield(getListFields(bfs));
            screen_definition.getComponents().setListfilterfield(getListFilterFields(bfs));
            screen_definition.getComponents().setImagefield(getImageFields(bfs));
            screen_definition.getComponents().setCombofilterfield(getComboFilterFields(bfs));
            screen_definition.getComponents().setDatepicker(getDatepickerFields(bfs));
            screen_definition.getComponents().setTimepicker(getTimepickerFields(bfs));
            screen_definition.getComponents().setDatetimepicker(getDatetimepickerFields(bfs));
        }
    }

    /**
     * Each filter below keeps the entries of its type in input order; null entries never match
     * instanceof and are dropped. The list is then copied into an array of exactly its size.
     */
    private static TextField[] getTextFields(BaseField[] bfs){
        ArrayList<TextField> a_text = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof  TextField){
                a_text.add((TextField) bf);
            }
        }
        // Sizing the target array to the list lets toArray fill it directly instead of allocating
        // another.
        return a_text.toArray(new TextField[a_text.size()]);
    }

    private static TextAreaField[] getTextAreaFields(BaseField[] bfs){
        ArrayList<TextAreaField> a_text = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof  TextAreaField){
                a_text.add((TextAreaField) bf);
            }
        }
        return a_text.toArray(new TextAreaField[a_text.size()]);
    }

    private static LabelField[] getLabelFields(BaseField[] bfs){
        ArrayList<LabelField> a_label = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof  LabelField){
                a_label.add((LabelField) bf);
            }
        }
        return a_label.toArray(new LabelField[a_label.size()]);
    }

    private static PasswordField[] getPasswordFields(BaseField[] bfs){
        ArrayList<PasswordField> a_pwds = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof  PasswordField){
                a_pwds.add((PasswordField) bf);
            }
        }
        return a_pwds.toArray(new PasswordField[a_pwds.size()]);
    }

    private static CheckField[] getCheckFields(BaseField[] bfs){
        ArrayList<CheckField> a_checks = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof  CheckField){
                a_checks.add((CheckField) bf);
            }
        }
        return a_checks.toArray(new CheckField[a_checks.size()]);
    }

    private static ComboField[] getComboFields(BaseField[] bfs){
        ArrayList<ComboField> a_combo = new ArrayList<>();
        for(BaseField bf:bfs){
            // The second test keeps any ComboFilterField out of this array, so those entries are
            // collected only by getComboFilterFields.
            if(bf instanceof ComboField && !(bf instanceof ComboFilterField)){
                a_combo.add((ComboField) bf);
            }
        }
        return a_combo.toArray(new ComboField[a_combo.size()]);
    }

    private static ListField[] getListFields(BaseField[] bfs){
        ArrayList<ListField> a_list = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof ListField){
                a_list.add((ListField) bf);
            }
        }
        return a_list.toArray(new ListField[a_list.size()]);
    }

    private static ListFilterField[] getListFilterFields(BaseField[] bfs){
        ArrayList<ListFilterField> a_list_filter = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof ListFilterField){
                a_list_filter.add((ListFilterField) bf);
            }
        }
        return a_list_filter.toArray(new ListFilterField[a_list_filter.size()]);
    }

    private static ImageField[] getImageFields(BaseField[] bfs){
        ArrayList<ImageField> a_image = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof ImageField){
                a_image.add((ImageField) bf);
            }
        }
        return a_image.toArray(new ImageField[a_image.size()]);
    }

    /**
     * Collects the entries that getComboFields leaves out.
     */
    private static ComboFilterField[] getComboFilterFields(BaseField[] bfs){
        ArrayList<ComboFilterField> a_combo_filter = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof ComboFilterField){
                a_combo_filter.add((ComboFilterField) bf);
            }
        }
        return a_combo_filter.toArray(new ComboFilterField[a_combo_filter.size()]);
    }

    private static DatePickerField[] getDatepickerFields(BaseField[] bfs){
        ArrayList<DatePickerField> a_datepicker = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof DatePickerField){
                a_datepicker.add((DatePickerField) bf);
            }
        }
        return a_datepicker.toArray(new DatePickerField[a_datepicker.size()]);
    }

    private static TimePickerField[] getTimepickerFields(BaseField[] bfs){
        ArrayList<TimePickerField> a_timepicker = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof TimePickerField){
                a_timepicker.add((TimePickerField) bf);
            }
        }
        return a_timepicker.toArray(new TimePickerField[a_timepicker.size()]);
    }

    private static DateTimePickerField[] getDatetimepickerFields(BaseField[] bfs){
        ArrayList<DateTimePickerField> a_datetimepicker = new ArrayList<>();
        for(BaseField bf:bfs){
            if(bf instanceof DateTimePickerField){
                a_datetimepicker.add((DateTimePickerField) bf);
            }
        }
        return a_datetimepicker.toArray(new DateTimePickerField[a_datetimepicker.size()]);
    }
}
