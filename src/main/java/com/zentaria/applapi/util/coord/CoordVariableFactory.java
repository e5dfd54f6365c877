/*
 * Declares conversions of a frame dimension into local, global or normal symbolic coordinate
 * tensors; local and global variants accept either an AbstractDim or a CoordSysDimension.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.CoordSysDimension;
import com.zentaria.applapi.variables.SymbolicTensor;

public interface CoordVariableFactory {
	SymbolicTensor toLocalVariable(AbstractDim frameDim);

	SymbolicTensor toGlobalVariable(AbstractDim frameDim);

	SymbolicTensor toNormalVariable(AbstractDim frameDim);

	SymbolicTensor toLocalVariable(CoordSysDimension frameDim);

	SymbolicTensor toGlobalVariable(CoordSysDimension frameDim);
}
