/*
 * Pairs a prefix name with content; Serializable passes them on as an xmlns:name attribute, and
 * NULL holds two empty strings.
 */
package com.obrovio.utils.serializer;

public class Namespace {

    public static Namespace NULL = new Namespace("", "");

    public String name;
    public String content;

    public Namespace (String name, String content) {
        this.name = name;
        this.content = content;
    }

}
