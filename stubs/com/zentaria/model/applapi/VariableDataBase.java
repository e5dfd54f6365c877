// Stand-in for the host program's com.zentaria.model.applapi.VariableDataBase (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.param.ParamSpec;

/** A catalogued variable: its name, description, symbol, size, quantity, spec and unit. */
public interface VariableDataBase {
    int[] VECTOR = {3, 1};

    String name();
    String descr();
    String symbol();
    int[] size();
    IPhysicalQuantity id();
    ParamSpec spec();
    String matName();
    int[] dimension();
    String unit();
}
