// Stand-in for the host program's com.zentaria.model.coord.CoordsysProperty (the host is not part of this project).
package com.zentaria.model.coord;

/** The properties of a coordinate system node, with their value types and defaults. */
public enum CoordsysProperty implements PropFeatureID, ICoordsysResource {
    IDENTIFIER("identifier", "Identifier", String.class, ""),
    COORD("coord", "Coordinate_names", String[][].class, new String[][] {{"x1", "x2", "x3"}}),
    FRAME_TYPE("frametype", "Frame", String.class, "material"),
    MAP("map", "Coordinate_mapping", String[].class, new String[] {"x", "y", "z"}),
    ORTHONORMAL("orthonormal", "Orthonormal", Boolean.class, Boolean.FALSE),
    OUT_OF_PLANE_IND("outofplaneind", "Out-of-plane_index", String.class, "2"),
    ANGLE("angle", "Rotation_angles", String[].class, new String[] {"0", "0", "0"}),
    BASE("base", "Base_vectors", String[][].class, new String[][] {{"1", "0", "0"}, {"0", "1", "0"}, {"0", "0", "1"}}),
    ORIGIN("origin", "Origin", String[].class, new String[] {"0", "0", "0"}),
    AXIS("axis", "Axis", String[].class, new String[] {"0", "0", "1"}),
    RADIAL_BASE_VECTOR("radialbasevector", "Direction_of_radial_base_vector", String[].class, new String[] {"1", "0", "0"}),
    SPHERICAL_RADIAL_BASE_VECTOR("sphericalradialbasevector", "Direction_of_radial_base_vector", String[].class, new String[] {"1", "0", "0"}),
    REVERSE_NORMAL("reversenormal", "Reverse_normal_direction", Boolean.class, Boolean.FALSE),
    MASTER_SYSTEM("mastersystem", "Master_system", String.class, "globalCartesian"),
    MASTER_COORD_SYST_COMP("mastercoordsystcomp", "Master_system_component", String.class, "3"),
    TANGENT_DIRECTION("tangentdirection", "Tangent_direction", String[].class, new String[] {"1", "0", "0"});

    private final String name;
    private final String description;
    private final Class<?> classType;
    private final Object defaultValue;

    CoordsysProperty(String name, String description, Class<?> classType, Object defaultValue) {
        this.name = name;
        this.description = description;
        this.classType = classType;
        this.defaultValue = defaultValue;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Class<?> getClassType() {
        return classType;
    }

    /** A fresh copy of the default, so that callers may change it. */
    public Object getDefaultValue() {
        if (defaultValue instanceof String[][]) {
            String[][] m = (String[][]) defaultValue;
            String[][] c = new String[m.length][];
            for (int i = 0; i < m.length; i++)
                c[i] = m[i].clone();
            return c;
        }
        if (defaultValue instanceof String[])
            return ((String[]) defaultValue).clone();
        return defaultValue;
    }
}
