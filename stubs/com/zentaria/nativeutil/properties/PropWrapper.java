// Stand-in for the host program's com.zentaria.nativeutil.properties.PropWrapper (the host is not part of this project).
package com.zentaria.nativeutil.properties;

import com.zentaria.model.operations.ReferenceProperty;

/** Wraps a property; the wrapper shares its name and value and adds a reference property and side effects. */
public class PropWrapper extends Property {
    private final Property wrapped;
    private ReferenceProperty referenceProp;

    public PropWrapper(Property wrapped) {
        super(wrapped.getName(), wrapped.getDescription(), wrapped.getValue(), null);
        this.wrapped = wrapped;
    }

    public void setReferenceProp(ReferenceProperty referenceProp) {
        this.referenceProp = referenceProp;
    }

    /** Accepts a value allowed by the wrapped property or by the reference property. */
    @Override
    protected void setValue(Object newValue) {
        try {
            wrapped.setValue(newValue);
        } catch (RuntimeException e) {
            if (referenceProp == null)
                throw e;
            referenceProp.setValue(newValue);
        }
        super.setValue(newValue);
    }
}
