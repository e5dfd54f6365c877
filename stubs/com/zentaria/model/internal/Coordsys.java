// Stand-in for the host program's com.zentaria.model.internal.Coordsys (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.model.coord.CoordsysProperty;
import com.zentaria.model.operations.ICoordsysOperation;
import com.zentaria.model.operations.IOperation;
import com.zentaria.model.operations.OperationType;
import com.zentaria.util.license.LicenseType;

/**
 * A coordinate system node on a geometry: an operation node (made by the coordinate-system operation of its ID)
 * with a selection. Its accessors read the coordinate-system properties, falling back on their defaults.
 */
public class Coordsys extends PropFeature implements MultiphysicsContributor {
    protected String geomTag;
    protected boolean mute = false;

    public Coordsys(Model model, String tag, String operationID, String geomTag) {
        super(model, tag, operationID, OperationType.COORDSYS);
        this.geomTag = geomTag;
    }

    public String geom() {
        return geomTag;
    }

    public GeomSequence getGeom() {
        return geomTag != null && model != null ? model.geom(geomTag) : null;
    }

    /** The entity dimension of the selection, or -1 when it covers the whole geometry. */
    public int getDimension() {
        if (!hasSelection() || selection.isGlobal() || selection.isGeom()) {
            return -1;
        }
        return selection.maxDim();
    }

    /** Made on first use: the whole geometry. */
    @Override
    protected LocalSelection newSelection() {
        LocalSelection s = new LocalSelection(model);
        if (geomTag != null) {
            s.geom(geomTag);
        }
        return s;
    }

    // ---- coordinate-system properties ----

    private Object value(CoordsysProperty p) {
        Object v = hasProperty(p.getName()) ? get(p.getName()) : null;
        return v != null ? v : p.getDefaultValue();
    }

    private String[] array(CoordsysProperty p) {
        return hasProperty(p.getName()) && get(p.getName()) != null ? getStringArray(p.getName())
                : toArray(p.getDefaultValue());
    }

    private static String[] toArray(Object v) {
        if (v instanceof String[][]) {
            return ((String[][]) v)[0].clone();
        }
        if (v instanceof String[]) {
            return ((String[]) v).clone();
        }
        return new String[] {String.valueOf(v)};
    }

    public String identifier() {
        Object v = hasProperty(CoordsysProperty.IDENTIFIER.getName()) ? getString(CoordsysProperty.IDENTIFIER.getName()) : null;
        return v != null && !v.equals("") ? (String) v : tag;
    }

    public String[] coord() {
        return array(CoordsysProperty.COORD);
    }

    public String[] map() {
        return array(CoordsysProperty.MAP);
    }

    public void map(String[] map) {
        set(CoordsysProperty.MAP.getName(), map);
    }

    public String[][] base() {
        if (hasProperty(CoordsysProperty.BASE.getName()) && get(CoordsysProperty.BASE.getName()) != null) {
            return getStringMatrix(CoordsysProperty.BASE.getName());
        }
        return (String[][]) CoordsysProperty.BASE.getDefaultValue();
    }

    /** Sets the base vector of the named coordinate. */
    public void base(String coordName, String[] vector) {
        String[][] b = base();
        String[] c = coord();
        for (int i = 0; i < c.length && i < b.length; i++) {
            if (c[i].equals(coordName)) {
                b[i] = vector.clone();
            }
        }
        set(CoordsysProperty.BASE.getName(), b);
    }

    public String[] angle() {
        return array(CoordsysProperty.ANGLE);
    }

    public String[] origin() {
        return array(CoordsysProperty.ORIGIN);
    }

    /** The names of the out-of-plane coordinates. */
    public String[] outOfPlane() {
        String[] ind = String.valueOf(value(CoordsysProperty.OUT_OF_PLANE_IND)).split(",");
        String[] c = coord();
        String[] r = new String[ind.length];
        for (int i = 0; i < ind.length; i++) {
            r[i] = c[Integer.parseInt(ind[i].trim())];
        }
        return r;
    }

    /** Asked of the operation, which knows whether its base vectors are orthonormal. */
    public boolean isOrthonormal() {
        return ((ICoordsysOperation) getOperation()).isOrthonormal();
    }

    public String masterSystem() {
        return String.valueOf(value(CoordsysProperty.MASTER_SYSTEM));
    }

    public String coordSystComp() {
        return String.valueOf(value(CoordsysProperty.MASTER_COORD_SYST_COMP));
    }

    public String[] tangentDirection() {
        return array(CoordsysProperty.TANGENT_DIRECTION);
    }

    public boolean reversedNormal() {
        Object v = value(CoordsysProperty.REVERSE_NORMAL);
        return v instanceof Boolean ? (Boolean) v : getBoolean(CoordsysProperty.REVERSE_NORMAL.getName());
    }

    // ---- model building ----

    public LicenseType[][] multiphysics(StudyFeature study, EVAL eval) {
        IOperation op = getOperation();
        if (op instanceof ICoordsysOperation) {
            LicenseType[][] lic = ((ICoordsysOperation) op).multiphysics(study, this, new EVAL[] {eval});
            return lic != null ? lic : new LicenseType[0][];
        }
        return new LicenseType[0][];
    }

    public boolean muteMultiphysics() {
        return mute;
    }

    /** The entity opens a namespace of its own. */
    @Override
    protected String scopeName() {
        return identifier();
    }
}
