// Stand-in for the host program's com.zentaria.nativeutil.properties.ComponentNames (the host is not part of this project).
package com.zentaria.nativeutil.properties;

/** Names of the components of a vector property in a space dimension; accepts vectors of that many components. */
public class ComponentNames extends ArraySizeCheck {

    public ComponentNames(int sdim, String[] names) {
        super(names.length, names);
    }
}
