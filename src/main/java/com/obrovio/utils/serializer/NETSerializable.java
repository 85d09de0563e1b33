/*
 * Maps property names to and from a fixed backing-field name template when isNETSerializable is
 * set.
 */
package com.obrovio.utils.serializer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NETSerializable {
    private final String SerializableExp = "_x003C_%s_x003E_k__BackingField";
    public boolean isNETSerializable = false;

    /**
     * With the flag set, the name fills the template's %s slot; otherwise it is returned
     * unchanged.
     */
    protected String getProperty(String value) {
        if (this.isNETSerializable) {
            return String.format(this.SerializableExp, value);
        }else {
            return value;
        }
    }

    /**
     * Extracts the word-character name from the template whatever the flag; input without the
     * template comes back unchanged.
     */
    protected String clearProperty(String value) {
        String property = value;

        Pattern pattern = Pattern.compile(String.format(this.SerializableExp, "(\\w*)"));
        Matcher matcher = pattern.matcher(value);

        if (matcher.find()) {
            try {
                property = matcher.group(1);
            }
            catch (Exception ex) {}
        }

        return property;
    }
}
