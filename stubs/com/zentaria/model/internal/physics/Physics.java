// Stand-in for the host program's com.zentaria.model.internal.physics.Physics (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.EVAL;
import com.zentaria.model.internal.GeomSequence;
import com.zentaria.model.internal.LocalSelection;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.MultiphysicsContributor;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.util.license.LicenseType;

import java.util.HashSet;
import java.util.Set;

/**
 * A physics node of the model: bound to its interface object (getApp), on a geometry, with its dependent-variable
 * fields, its property nodes and its features.
 */
public class Physics extends SelectionEntity implements MultiphysicsContributor {
    protected IApplMode app;
    protected String applmodeID;
    protected String[] applmodeIDs = new String[0];
    protected String geomTag;
    protected boolean mute = false;
    protected final ModelEntityList<PhysicsField> fields;
    protected final PhysicsPropList props;
    protected final PhysicsFeatureList features;

    public Physics(Model model, String tag, String applmodeID, String geomTag) {
        super(model, tag);
        this.applmodeID = applmodeID;
        this.geomTag = geomTag;
        this.fields = new ModelEntityList<PhysicsField>(model, this, "field",
                (list, t, args) -> new PhysicsField(model, t, this, args.length > 0 ? args[0] : t));
        this.fields.setContainer(this);
        this.props = new PhysicsPropList(model, this);
        this.features = new PhysicsFeatureList(model, this);
    }

    public IApplMode getApp() {
        return app;
    }

    public void setApp(IApplMode app) {
        this.app = app;
    }

    public String getApplmodeID() {
        return applmodeID;
    }

    public String[] getApplmodeIDs() {
        return applmodeIDs.clone();
    }

    public void setApplmodeIDs(String[] ids) {
        this.applmodeIDs = ids != null ? ids.clone() : new String[0];
    }

    /** The tag of the model the node is in. */
    public String model() {
        return model != null ? model.tag() : null;
    }

    public String geom() {
        return geomTag;
    }

    public GeomSequence getGeom() {
        return geomTag != null && model != null ? model.geom(geomTag) : null;
    }

    /** The attribute ID of the identifier in attribute events. */
    public static final int IDENTIFIER_ATTRIBUTE = 29;

    @Override
    public Physics identifier(String identifier) {
        String old = identifier();
        super.identifier(identifier);
        if (!old.equals(identifier)) {
            fireAttribute(IDENTIFIER_ATTRIBUTE, old);
        }
        return this;
    }

    @Override
    protected String scopeName() {
        return identifier();
    }

    // ---- selection ----

    /** All domains of the geometry unless set otherwise; global without a geometry. */
    @Override
    protected LocalSelection newSelection() {
        LocalSelection s = new LocalSelection(model);
        GeomSequence g = getGeom();
        if (g != null) {
            s.geom(geomTag, g.getSdim()).all();
        }
        return s;
    }

    // ---- fields, props, features ----

    public ModelEntityList<PhysicsField> field() {
        return fields;
    }

    public PhysicsField field(String tag) {
        return fields.get(tag);
    }

    public PhysicsPropList prop() {
        return props;
    }

    public PhysicsProp prop(String tag) {
        return props.get(tag);
    }

    public PhysicsFeatureList feature() {
        return features;
    }

    public PhysicsFeature feature(String tag) {
        return features.get(tag);
    }

    /**
     * Makes the field nodes (one per field of the interface, tagged by its field ID and named by the field's defaults)
     * and the property nodes (one per property, tagged by its name, with their event handlers registered), as the host
     * does once the interface has made its fields and props.
     */
    public void createFieldsAndProps() {
        Set<String> used = new HashSet<String>();
        for (PhysicsField f : fields) {
            used.add(f.field());
        }
        for (String id : app.getFieldIDs()) {
            boolean has = false;
            for (PhysicsField f : fields) {
                has |= id.equals(f.getApplfieldID());
            }
            if (!has) {
                PhysicsField f = fields.create(id, id);
                IApplField af = f.getField();
                if (af != null) {
                    String name = af.makeDefaultFieldName(used);
                    String[] comps = af.makeDefaultCompNames(name, used);
                    used.add(name);
                    used.addAll(java.util.Arrays.asList(comps));
                    f.field(name);
                    f.component(comps);
                }
            }
        }
        for (String name : app.getPropNames()) {
            if (props.get(name) == null) {
                PhysicsProp prop = props.create(name);
                prop.getProp().addEventHandlers(model.getModelEventManager(), this, prop, app);
            }
        }
    }

    /** A detached deep copy: the same settings, with copies of the fields, props and features. */
    public ModelEntity copy() {
        Physics copy = new Physics(model, tag, applmodeID, geomTag);
        copy.app = app;
        copy.identifier = identifier;
        copy.name = name;
        copy.active = active;
        copy.applmodeIDs = applmodeIDs.clone();
        copy.container = container;
        copy.properties.putAll(properties);
        for (PhysicsField f : fields) {
            PhysicsField c = f.copyFor(copy);
            c.setContainer(copy.fields);
            copy.fields.getFeatures().put(f.tag(), c);
        }
        for (PhysicsProp p : props) {
            PhysicsProp c = p.copyFor(copy);
            c.setContainer(copy.props);
            copy.props.getFeatures().put(p.tag(), c);
        }
        for (PhysicsFeature f : features) {
            copy.features.getFeatures().put(f.tag(), f.copyInto(copy.features));
        }
        if (selection != null) {
            copy.setSelection(selection.copy());
        }
        return copy;
    }

    /** The value of a structural feature (see {@link PhysicsPackage.Literals}). */
    public Object eGet(String feature, boolean resolve) {
        if (PhysicsPackage.Literals.PHYSICS__APP.equals(feature)) {
            return app;
        }
        return properties.get(feature);
    }

    // ---- model building ----

    /**
     * Builds the stage for the whole node: the interface, then its property nodes and its active features (with
     * their sub-features); returns the licences the interface and those features need.
     */
    public LicenseType[][] multiphysics(StudyFeature study, EVAL eval) {
        java.util.List<LicenseType[]> lic = new java.util.ArrayList<LicenseType[]>();
        app.multiphysics(model, study, this, eval);
        LicenseType[][] own = app.getLicenseRequirements(null, app.getSDimType());
        if (own != null) {
            lic.addAll(java.util.Arrays.asList(own));
        }
        for (PhysicsProp p : props) {
            lic.addAll(java.util.Arrays.asList(p.multiphysics(study, eval)));
        }
        addFeatures(features, study, eval, lic);
        return lic.toArray(new LicenseType[lic.size()][]);
    }

    private static void addFeatures(PhysicsFeatureList list, StudyFeature study, EVAL eval, java.util.List<LicenseType[]> lic) {
        for (PhysicsFeature f : list) {
            if (f.isActive() && !f.muteMultiphysics()) {
                lic.addAll(java.util.Arrays.asList(f.multiphysics(study, eval)));
                addFeatures(f.feature(), study, eval, lic);
            }
        }
    }

    public boolean muteMultiphysics() {
        return mute;
    }
}
