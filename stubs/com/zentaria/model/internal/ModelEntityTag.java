// Stand-in for the host program's com.zentaria.model.internal.ModelEntityTag (the host is not part of this project).
package com.zentaria.model.internal;

/** A tag name with values; two tags match when they have the same name and share a value. */
public class ModelEntityTag {
    private String tag;
    private String[] values = new String[0];

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setValues(String[] values) {
        this.values = values != null ? values.clone() : new String[0];
    }

    public boolean match(ModelEntityTag other) {
        if (other == null || tag == null || !tag.equals(other.tag)) {
            return false;
        }
        for (String v : values) {
            for (String w : other.values) {
                if (v.equals(w)) {
                    return true;
                }
            }
        }
        return false;
    }
}
