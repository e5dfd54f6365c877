// Stand-in for the host program's com.zentaria.model.internal.Material (the host is not part of this project).
package com.zentaria.model.internal;

/** A material of the model: its type, the model (component) it is in, its property groups and its selection. */
public class Material extends ModelEntity {
    protected String materialType = "solid";
    protected String modelTag;
    protected final ModelEntityList<MaterialModel> groups;
    protected LocalSelection selection;

    public Material(Model model, String tag) {
        super(model, tag);
        this.modelTag = model != null ? model.tag() : null;
        this.groups = new ModelEntityList<MaterialModel>(model, this, "propertyGroup", (list, t, args) -> new MaterialModel(model, t));
    }

    public String materialType() {
        return materialType;
    }

    public String model() {
        return modelTag;
    }

    public Material model(String modelTag) {
        this.modelTag = modelTag;
        return this;
    }

    public Model getParentModel() {
        return model;
    }

    public ModelEntityList<MaterialModel> propertyGroup() {
        return groups;
    }

    /** The property groups (the material models) of the material. */
    public ModelEntityList<MaterialModel> materialModel() {
        return groups;
    }

    public MaterialModel propertyGroup(String tag) {
        return groups.get(tag);
    }

    public LocalSelection selection() {
        return selection != null ? selection : (selection = ownSelection());
    }

    /** A detached copy with the same settings, property groups and selection. */
    public Material copy() {
        Material copy = new Material(model, tag);
        copy.name = name;
        copy.active = active;
        copy.materialType = materialType;
        copy.modelTag = modelTag;
        copy.container = container;
        copy.properties.putAll(properties);
        for (MaterialModel g : groups) {
            copy.groups.getFeatures().put(g.tag(), g);
        }
        if (selection != null) {
            copy.selection = selection.copy();
            copy.selection.setContainer(copy);
        }
        return copy;
    }

    /** The entity opens a namespace of its own. */
    @Override
    protected String scopeName() {
        return tag;
    }
}
