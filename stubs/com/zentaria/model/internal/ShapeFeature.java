// Stand-in for the host program's com.zentaria.model.internal.ShapeFeature (the host is not part of this project).
package com.zentaria.model.internal;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EcoreFactory;

import java.util.ArrayList;
import java.util.List;

/** A shape-function set of a shape: its type (the class name, e.g. ShapeLagrange), its properties and selection. */
public class ShapeFeature extends ModelEntity implements StudyContainer {
    protected final String type;
    protected final StudyRef study = new StudyRef();
    protected LocalSelection selection;

    public ShapeFeature(Model model, String tag, String type) {
        super(model, tag);
        this.type = type;
    }

    /** The type of the shape functions, as a class whose name is the type. */
    public EClass eClass() {
        EClass c = EcoreFactory.eINSTANCE.createEClass();
        c.setName(type);
        return c;
    }

    /** Sets a property to a value read from another node. */
    public ShapeFeature set(String name, Object value) {
        setProperty(name, value);
        return this;
    }

    /** The names of the properties set. */
    public String[] properties() {
        return properties.keySet().toArray(new String[properties.size()]);
    }

    /** The field variable names the shape functions are for. */
    public String[] getFieldVars() {
        List<String> r = new ArrayList<String>();
        for (String key : new String[] {"fieldname", "basename"}) {
            if (hasProperty(key)) {
                for (String s : getStringArray(key)) {
                    r.add(s);
                }
                break;
            }
        }
        return r.toArray(new String[r.size()]);
    }

    public StudyRef getStudy() {
        return study;
    }

    public LocalSelection selection() {
        if (selection == null) {
            selection = new LocalSelection(model);
            selection.setContainer(this);
        }
        return selection;
    }
}
