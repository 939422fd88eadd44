package com.bralelio.persistence.mapping;

/**
 * One mapped field: its Java name and the name it is persisted under.
 */
public class MappedField {

    private final String javaFieldName;
    private final String persistFieldName;

    /**
     * Neither name is checked; both are kept exactly as given.
     */
    public MappedField(String javaFieldName, String persistFieldName) {
        this.javaFieldName = javaFieldName;
        this.persistFieldName = persistFieldName;
    }

    public String getJavaFieldName() {
        return javaFieldName;
    }

    public String getPersistFieldName() {
        return persistFieldName;
    }
}
