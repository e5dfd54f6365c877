package com.zentaria.applapi.variables;

import com.zentaria.applapi.util.AbstractDim;

import java.util.List;

/**
 * Context that resolves names and provides variables.
 *
 * @hide
 */
public interface VariableContext {
	public String normalize(String baseName);
	public SymbolicTensor resolve(String name);
	public AbstractDim getDim();
	/**
	 * Applies the function named latexName to the given argument tensors.
	 */
	public SymbolicTensor evaluate(String latexName, List<SymbolicTensor> arguments);
}
