package com.wm.adapter.wmjdbc.config;

/**
 * The Java side of a mapping, known by its name ("OBJECT", "InputStream", "byte array", "BLOB",
 * "Reader", "STRING", "CLOB").
 */
public class JAVAType {

    private final String name;

    public JAVAType(String name) {
        this.name = name;
    }

    /**
     * Mappings compare this name by exact, case-sensitive string equality.
     */
    public String toString() {
        return name;
    }
}
