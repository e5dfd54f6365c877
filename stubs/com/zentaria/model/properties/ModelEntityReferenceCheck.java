// Stand-in for the host program's com.zentaria.model.properties.ModelEntityReferenceCheck (the host is not part of this project).
package com.zentaria.model.properties;

import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.operations.ReferencePropCheck;

import java.util.ArrayList;
import java.util.List;

/** Allows references to the entities of a model list (by tag), plus some fixed values. */
public class ModelEntityReferenceCheck<T> extends ReferencePropCheck {
    private final PropFeature parent;
    private final Iterable<? extends T> entityList;
    private final String noneValue;
    private final String[] extraValues;

    public ModelEntityReferenceCheck(PropFeature parent, Iterable<? extends T> entityList, String description, String noneValue,
            String[] extraValues) {
        this.parent = parent;
        this.entityList = entityList;
        this.noneValue = noneValue;
        this.extraValues = extraValues != null ? extraValues : new String[0];
    }

    /** The list of entities referred to. */
    public Iterable<? extends T> resolveEntityList() {
        return entityList;
    }

    /** Whether an entity may be referred to; every entity but the parent by default. */
    protected boolean accept(T entity) {
        return entity != parent;
    }

    @Override
    public String[] getAllowedValues() {
        List<String> values = new ArrayList<String>();
        if (noneValue != null)
            values.add(noneValue);
        for (String s : extraValues)
            values.add(s);
        if (resolveEntityList() != null) {
            for (T e : resolveEntityList()) {
                if (e instanceof PropFeature && accept(e))
                    values.add(((PropFeature) e).tag());
            }
        }
        return values.toArray(new String[0]);
    }
}
