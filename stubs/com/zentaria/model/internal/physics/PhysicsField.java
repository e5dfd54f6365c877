// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicsField (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.util.exceptions.FlException;

/** A dependent-variable field of a physics node: the interface's field ID, the field name and its component names. */
public class PhysicsField extends ModelEntity {
    protected final Physics physics;
    protected final String applfieldID;
    protected IApplField field;
    protected String fieldName;
    protected String[] components = new String[0];

    public PhysicsField(Model model, String tag, Physics physics, String applfieldID) {
        super(model, tag);
        this.physics = physics;
        this.applfieldID = applfieldID;
    }

    public String getApplfieldID() {
        return applfieldID;
    }

    public IApplField getField() {
        if (field == null && physics.getApp() != null) {
            field = physics.getApp().getApplField(applfieldID);
        }
        return field;
    }

    public void setField(IApplField field) {
        this.field = field;
    }

    public Physics getApplmode() {
        return physics;
    }

    /** The field (dependent variable) name; the field ID until set. */
    public String field() {
        return fieldName != null ? fieldName : applfieldID;
    }

    /** The attribute IDs of the components and the field name in attribute events. */
    public static final int COMPONENTS_ATTRIBUTE = 18;
    public static final int FIELDNAME_ATTRIBUTE = 21;

    /** Sets the field name once the interface's field has checked it (a refused name throws the check's message). */
    public PhysicsField field(String name) {
        check(getField() == null ? null : getField().checkFieldName(name, tag, physics.getApp()));
        String old = field();
        this.fieldName = name;
        if (!old.equals(name)) {
            fireAttribute(FIELDNAME_ATTRIBUTE, old);
        }
        return this;
    }

    public String[] component() {
        return components.clone();
    }

    /** Sets the component names once the interface's field has checked them (a refused name throws the check's message). */
    public PhysicsField component(String[] names) {
        check(getField() == null || names == null ? null : getField().checkCompNames(names, tag, physics.getApp()));
        String[] old = components;
        this.components = names != null ? names.clone() : new String[0];
        if (!java.util.Arrays.equals(old, components)) {
            fireAttribute(COMPONENTS_ATTRIBUTE, old);
        }
        return this;
    }

    private static void check(String refused) {
        if (refused != null) {
            throw new FlException(refused);
        }
    }

    public void eSet(String feature, Object value) {
        if (PhysicsPackage.Literals.PHYSICS_FIELD__FIELDNAME.equals(feature)) {
            field((String) value);
        } else if (PhysicsPackage.Literals.PHYSICS_FIELD__COMPONENTS.equals(feature)) {
            component((String[]) value);
        } else {
            properties.put(feature, value);
        }
    }

    PhysicsField copyFor(Physics owner) {
        PhysicsField copy = new PhysicsField(model, tag, owner, applfieldID);
        copy.field = field;
        copy.fieldName = fieldName;
        copy.components = components.clone();
        return copy;
    }
}
