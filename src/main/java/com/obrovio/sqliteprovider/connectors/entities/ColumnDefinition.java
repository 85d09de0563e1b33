package com.obrovio.sqliteprovider.connectors.entities;

public class ColumnDefinition {

    public enum ColumnType {
        TEXT
    }

    String name;
    ColumnType type;
    int length;
    String defaultValue;
    boolean primaryKey;
    boolean autoIncrement;
    boolean required;
    boolean unique;

    public ColumnDefinition() {
    }

    public ColumnDefinition(String name, ColumnType type, String defaultValue, boolean primaryKey,
                            boolean autoIncrement, boolean required, boolean unique, int length) {
        this.name = name;
        this.type = type;
        this.defaultValue = defaultValue;
        this.primaryKey = primaryKey;
        this.autoIncrement = autoIncrement;
        this.required = required;
        this.unique = unique;
        this.length = length;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ColumnType getType() {
        return type;
    }

    public void setType(String type) {
        this.type = ColumnType.valueOf(type);
    }

    public int getLength() {
        return length;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isAutoIncrement() {
        return autoIncrement;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isUnique() {
        return unique;
    }
}
