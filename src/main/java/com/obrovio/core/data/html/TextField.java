/*
 * Text input data: six strings (placeholder, autocomplete, spellcheck, autocorrect, autocapitalize
 * and value) on top of the BaseField data. The no-arg constructor sets all six to empty strings.
 * The full constructor forwards its first six arguments to BaseField and stores the rest as given,
 * nulls included.
 */
package com.obrovio.core.data.html;

public class TextField extends BaseField{

    /**
     * All of these, spellcheck included, are kept as strings and never parsed here.
     */
    String placeholder, autocomplete, spellcheck, autocorrect, autocapitalize, value;

    public TextField(){
        this.placeholder = "";
        this.autocomplete = "";
        this.spellcheck = "";
        this.autocorrect = "";
        this.autocapitalize = "";
        this.value = "";
    }

    /**
     * Argument order matters: the first six go to BaseField, then placeholder, autocomplete,
     * spellcheck, autocorrect, autocapitalize and value follow in that order.
     */
    public TextField(String id, String req, String css_class, String idcombo, String data_extra, String params, String placeholder, String autocomplete, String spellcheck, String autocorrect, String autocapitalize, String value) {
        super(id, req, css_class, idcombo, data_extra, params);
        this.placeholder = placeholder;
        this.autocomplete = autocomplete;
        this.spellcheck = spellcheck;
        this.autocorrect = autocorrect;
        this.autocapitalize = autocapitalize;
        this.value = value;
    }

    public String getPlaceholder() {
        return placeholder;
    }

    public void setPlaceholder(String placeholder) {
        this.placeholder = placeholder;
    }

    public String getAutocomplete() {
        return autocomplete;
    }

    public void setAutocomplete(String autocomplete) {
        this.autocomplete = autocomplete;
    }

    public String getSpellcheck() {
        return spellcheck;
    }

    public void setSpellcheck(String spellcheck) {
        this.spellcheck = spellcheck;
    }

    public String getAutocorrect() {
        return autocorrect;
    }

    public void setAutocorrect(String autocorrect) {
        this.autocorrect = autocorrect;
    }

    public String getAutocapitalize() {
        return autocapitalize;
    }

    public void setAutocapitalize(String autocapitalize) {
        this.autocapitalize = autocapitalize;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
