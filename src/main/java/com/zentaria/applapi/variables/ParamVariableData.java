/*
 * Presents a named parameter's ParamSpec as variable data: description, symbol, physical quantity
 * and dimensions all come from the spec, which is cloned when stored and again whenever spec()
 * returns it.
 */
package com.zentaria.applapi.variables;

import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.util.methods.ArrayUtils;

public class ParamVariableData implements VariableDataBase {

	private String varName;
	/**
	 * Fixed at 1 and only passed to getDims when computing size().
	 */
	private int dimCount = 1;
	private ParamSpec paramSpec;

	public ParamVariableData(String name, ParamSpec paramSpec) {
		this.varName = name;
		this.paramSpec = paramSpec.clone();
	}

	public String descr() {
		return this.paramSpec.getDescr();
	}

	public int[] dimension() {
		// Null when the spec has no physical identifier.
		return (this.id() == null ? null : this.id().dimension());
	}

	public String unit() {
		// Always null here.
		return null;
	}

	public IPhysicalQuantity id() {
		return paramSpec.getPhysicalIdentifier();
	}

	public String matName() {
		return this.name() + VariableDB.ApiRes._mat;
	}

	public String name() {
		return varName;
	}

	public int[] size() {
		return ArrayUtils.copy(this.paramSpec.getDims(this.dimCount));
	}

	public ParamSpec spec() {
		return this.paramSpec.clone();
	}

	public String symbol() {
		return paramSpec.getSymbol();
	}

}
