// Stand-in for the host program's com.zentaria.model.operations.ReferenceProperty (the host is not part of this project).
package com.zentaria.model.operations;

import com.zentaria.nativeutil.properties.StringProp;

/**
 * A property referring to a model entity; its check gives the entities that may be referred to. Until a value is
 * set it refers to the first of them.
 */
public class ReferenceProperty extends StringProp {
    public ReferenceProperty(String name, String description, ReferencePropCheck check) {
        super(name, description, null, check);
    }

    @Override
    public String getString() {
        String v = super.getString();
        if (v == null) {
            String[] allowed = getCheck().getAllowedValues();
            v = allowed != null && allowed.length > 0 ? allowed[0] : null;
        }
        return v;
    }
}
