// Stand-in for the host program's com.zentaria.model.internal.Expression (the host is not part of this project).
package com.zentaria.model.internal;

/** One named expression of an expression group. */
public class Expression {
    private String value;
    private String descr;

    public Expression(String name, String value, String descr) {
        this.value = value;
        this.descr = descr;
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

    /** Takes the key the value is encrypted with; nothing in this code reads it back, so none is kept. */
    public void setEncryptionKey(int key) {
    }
}
