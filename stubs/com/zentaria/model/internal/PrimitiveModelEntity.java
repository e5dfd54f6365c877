// Stand-in for the host program's com.zentaria.model.internal.PrimitiveModelEntity (the host is not part of this project).
package com.zentaria.model.internal;

import org.eclipse.emf.ecore.impl.MinimalEObjectImpl;

/** The root of every model object (an EMF object): a tag, the model it belongs to and the object holding it. */
public class PrimitiveModelEntity extends MinimalEObjectImpl.Container {
    protected String tag;
    protected Model model;
    protected PrimitiveModelEntity container;
    protected boolean removed = false;

    public PrimitiveModelEntity() {
    }

    public PrimitiveModelEntity(Model model, String tag) {
        this.model = model;
        this.tag = tag;
    }

    public String tag() {
        return tag;
    }

    public PrimitiveModelEntity tag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTag() {
        return tag;
    }

    public Model getModel() {
        return model;
    }

    public void setModel(Model model) {
        this.model = model;
    }

    public PrimitiveModelEntity getContainer() {
        return container;
    }

    public void setContainer(PrimitiveModelEntity container) {
        this.container = container;
    }

    /** True once the object was removed from its model. */
    public boolean cdoInvalid() {
        return removed;
    }

    public void setRemoved(boolean removed) {
        this.removed = removed;
    }

    public boolean isInModel() {
        return !removed && (container != null || this instanceof Model);
    }
}
