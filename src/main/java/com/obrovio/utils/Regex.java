/*
 * Thin wrappers over java.util.regex that compile the pattern again on every call.
 */
package com.obrovio.utils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Regex {
    /**
     * Uses find, so an unanchored pattern matches anywhere in the input; null input gives false.
     */
    public static boolean validate(String pattern, String input) {
        if (input != null) {
            Pattern pattr = Pattern.compile(pattern);
            Matcher matcher = pattr.matcher(input);
            return matcher.find();
        }

        return false;
    }

    /**
     * Collects each successive non-overlapping match in order; empty list when nothing matches.
     */
    public static ArrayList<String> getMatches(String pattern, String input) {
        ArrayList<String> result = new ArrayList<String>();

        Pattern regex = Pattern.compile(pattern);
        Matcher regexMatcher = regex.matcher(input);
        while (regexMatcher.find()) {
            result.add(regexMatcher.group());
        }

        return result;
    }
}
