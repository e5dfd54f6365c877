package com.zentaria.applapi.variables;

import com.zentaria.applapi.util.AbstractDim;

import java.util.List;

/**
 * Context that resolves names and provides variables.
 *
 * @hide
 */
public interface VariableContext {
	public String resolveName(String baseName);
	public SymbolicTensor getVariable(String name);
	public AbstractDim getDim();
	public SymbolicTensor buildExpression(String latexName, List<SymbolicTensor> arguments);
}
