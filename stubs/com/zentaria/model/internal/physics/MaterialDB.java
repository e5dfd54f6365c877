// Stand-in for the host program's com.zentaria.model.internal.physics.MaterialDB (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.applapi.ResourceDataBase;

/** The material resources of the host. */
public class MaterialDB {

    /** The kinds of material a domain may have. */
    public enum MatRes implements ResourceDataBase {
        materialType("Material_type", "mattype"),
        solid("Solid", "solid"),
        nonSolid("Nonsolid", "nonsolid");

        private final String descr;
        private final String shortName;

        MatRes(String descr, String shortName) {
            this.descr = descr;
            this.shortName = shortName;
        }

        public String descr() {
            return descr;
        }

        public String shortName() {
            return shortName;
        }
    }
}
