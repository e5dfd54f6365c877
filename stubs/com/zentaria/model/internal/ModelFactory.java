// Stand-in for the host program's com.zentaria.model.internal.ModelFactory (the host is not part of this project).
package com.zentaria.model.internal;

/** Makes free-standing model objects. */
public class ModelFactory {
    public static final ModelFactory eINSTANCE = new ModelFactory();

    public Selection createSelection() {
        return new Selection();
    }

    public ModelEntityTag createModelEntityTag() {
        return new ModelEntityTag();
    }
}
