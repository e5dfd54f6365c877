// Stand-in for the host program's com.zentaria.model.internal.GenericModelEntityList (the host is not part of this project).
package com.zentaria.model.internal;

/** A model entity list of one entity kind. */
public class GenericModelEntityList<T extends PrimitiveModelEntity> extends ModelEntityList<T> {

    public GenericModelEntityList(Model model, PrimitiveModelEntity owner, String tag, Factory<T> factory) {
        super(model, owner, tag, factory);
    }
}
