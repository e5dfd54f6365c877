// Stand-in for the host program's com.zentaria.model.internal.Expression (the host is not part of this project).
package com.zentaria.model.internal;

/** One named expression of an expression group. */
public class Expression {
    private final String name;
    private String value;
    private String descr;
    private int encryptionKey = 0;

    public Expression(String name, String value, String descr) {
        this.name = name;
        this.value = value;
        this.descr = descr;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescr() {
        return descr;
    }

    public void setDescr(String descr) {
        this.descr = descr;
    }

    public int getEncryptionKey() {
        return encryptionKey;
    }

    public void setEncryptionKey(int key) {
        this.encryptionKey = key;
    }
}
