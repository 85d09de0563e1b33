/*
 * Groups a form's controls into one array per control type, with fourteen typed arrays reached
 * through plain getters and setters. The no-arg constructor sets twelve of them to empty arrays
 * but leaves labelfield and password null, so code that iterates those two must check for null
 * first. Arrays are stored and returned as the same references, with no copying, so changing an
 * element through a getter changes the container. The full constructor takes its parameters in a
 * different order from the field declarations.
 */
package com.obrovio.core.data.html;

public class Components {
    TextField[] textfield;
    CheckField[] checkfield;
    Button[] button;
    TextAreaField[] textarea;
    ListField[] listfield;
    ListFilterField[] listfilterfield;
    ComboField[] combofield;
    ImageField[] imagefield;
    ComboFilterField[] combofilterfield;
    DatePickerField[] datepicker;
    TimePickerField[] timepicker;
    DateTimePickerField[] datetimepicker;
    /**
     * Null, along with password, after the no-arg constructor, unlike the other arrays.
     */
    LabelField[] labelfield;
    PasswordField[] password;

    /**
     * Empty arrays let callers loop without null checks, but only for the twelve arrays set here.
     */
    public Components(){
        textfield = new TextField[0];
        checkfield = new CheckField[0];
        button = new Button[0];
        textarea = new TextAreaField[0];
        listfield = new ListField[0];
        listfilterfield = new ListFilterField[0];
        combofield = new ComboField[0];
        imagefield =  new ImageField[0];
        combofilterfield = new ComboFilterField[0];
        datepicker = new DatePickerField[0];
        timepicker = new TimePickerField[0];
        datetimepicker = new DateTimePickerField[0];
    }

    /**
     * The parameter order differs from the field order: labelfield and password come right after
     * imagefield, before combofilterfield. Positional calls must follow this order, because
     * several parameter types are related through inheritance.
     */
    public Components(TextField[] textfield, CheckField[] checkfield, Button[] button, TextAreaField[] textarea, ListField[] listfield, ListFilterField[] listfilterfield, ComboField[] combofield, ImageField[] imagefield, LabelField[] labelfield, PasswordField[] password, ComboFilterField[] combofilterfield, DatePickerField[] datepicker, TimePickerField[] timepicker, DateTimePickerField[] datetimepicker){
        this.textfield = textfield;
        this.checkfield = checkfield;
        this.button = button;
        this.textarea = textarea;
        this.listfield = listfield;
        this.listfilterfield = listfilterfield;
        this.combofield = combofield;
        this.imagefield = imagefield;
        this.labelfield = labelfield;
        this.password = password;
        this.combofilterfield = combofilterfield;
        this.datepicker = datepicker;
        this.timepicker = timepicker;
        this.datetimepicker = datetimepicker;
    }

    public TextField[] getTextfield() {
        return textfield;
    }

    public void setTextfield(TextField[] textfield) {
        this.textfield = textfield;
    }

    public CheckField[] getCheckfield() {
        return checkfield;
    }

    public void setCheckfield(CheckField[] checkfield) {
        this.checkfield = checkfield;
    }

    public Button[] getButton() {
        return button;
    }

    public void setButton(Button[] button) {
        this.button = button;
    }

    public TextAreaField[] getTextarea() {
        return textarea;
    }

    public void setTextarea(TextAreaField[] textarea) {
        this.textarea = textarea;
    }

    public ListField[] getListfield() {
        return listfield;
    }

    public void setListfield(ListField[] listfield) {
        this.listfield = listfield;
    }

    public ListFilterField[] getListfilterfield() {
        return listfilterfield;
    }

    public void setListfilterfield(ListFilterField[] listfilterfield) {
        this.listfilterfield = listfilterfield;
    }

    public ComboField[] getCombofield() {
        return combofield;
    }

    public void setCombofield(ComboField[] combofield) {
        this.combofield = combofield;
    }

    public ImageField[] getImagefield() {
        return imagefield;
    }

    public void setImagefield(ImageField[] imagefield) {
        this.imagefield = imagefield;
    }

    public LabelField[] getLabelfield() {
        return labelfield;
    }

    public void setLabelfield(LabelField[] labelfield) {
        this.labelfield = labelfield;
    }

    public PasswordField[] getPassword() {
        return password;
    }

    public void setPassword(PasswordField[] password) {
        this.password = password;
    }

    public ComboFilterField[] getCombofilterfield() {
        return combofilterfield;
    }

    public void setCombofilterfield(ComboFilterField[] combofilterfield) {
        this.combofilterfield = combofilterfield;
    }

    public DatePickerField[] getDatepicker() {
        return datepicker;
    }

    public void setDatepicker(DatePickerField[] datepicker) {
        this.datepicker = datepicker;
    }

    public TimePickerField[] getTimepicker() {
        return timepicker;
    }

    public void setTimepicker(TimePickerField[] timepicker) {
        this.timepicker = timepicker;
    }

    public DateTimePickerField[] getDatetimepicker() {
        return datetimepicker;
    }

    public void setDatetimepicker(DateTimePickerField[] datetimepicker) {
        this.datetimepicker = datetimepicker;
    }
}
