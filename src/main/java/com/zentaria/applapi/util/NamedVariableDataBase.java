/*
 * Wraps another VariableDataBase under a new name: name and matName use the given name, while
 * description, dimensions, unit, quantity, size, spec and symbol are all delegated.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.param.ParamSpec;

public class NamedVariableDataBase implements VariableDataBase {

	private String name;
	private VariableDataBase dataBase;

	public NamedVariableDataBase(String name, VariableDataBase dataBase) {
		this.name = name;
		this.dataBase = dataBase;
	}

	public String descr() {
		return dataBase.descr();
	}

	public int[] dimension() {
		return dataBase.dimension();
	}

	public String unit() {
		return dataBase.unit();
	}

	public IPhysicalQuantity id() {
		return dataBase.id();
	}

	public String matName() {
		// Built from this wrapper's name, not the wrapped one's, so the material name follows the
		// override.
		return name + VariableDB.ApiRes._mat.name();
	}

	public String name() {
		return name;
	}

	public int[] size() {
		return dataBase.size();
	}

	public ParamSpec spec() {
		return dataBase.spec();
	}

	public String symbol() {
		return dataBase.symbol();
	}

}
