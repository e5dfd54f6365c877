/*
 * Builds a subscripted symbol such as "u_{x}" from the variable's symbol "u" and the coordinate
 * name at index ind. The container must be a PhysicsFeature whose app is a BaseApplMode, or the
 * casts fail.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.ApplSymbol;

/**
 * An indexed symbol built from a variable's symbol and a coordinate name.
 */
public class IndexedVariableSymbol extends CoordNameProvider {
  private final VariableDataBase variableData;

  public IndexedVariableSymbol(VariableDataBase uVarDB) {
    this.variableData = uVarDB;
  }

  @Override
  public ApplSymbol getSymbol(ParameterContainer p, int ind)  {    
    BaseApplMode appl = (BaseApplMode)((PhysicsFeature)p).getApplmode().getApp();
    String cName = resolveCoordNames(p, appl)[ind];
    return new ApplSymbol(variableData.symbol() + "_{" + cName + "}");
  }
}
