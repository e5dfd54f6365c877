/*
 * Declares what a coordinate system provides for per-entity variable work: computing a variable
 * from a transform, its inverse and a determinant, giving a basis, an axis direction, an origin,
 * axis flags and a selection, and adding or looking up variables in a variable database. Only
 * getDim has a body, and it returns getBasis.
 */
package com.zentaria.applapi.util.coord;

import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.VariableDataBase;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.SelectionEntity;
import com.zentaria.model.internal.StudyFeature;

public interface CoordsysVariables {

	public abstract SymbolicTensor computeVariable(SelectionEntity entity, StudyFeature studyFeature, SymbolicTensor tensor,
			SymbolicTensor transform, SymbolicTensor inverseTransform, SymbolicTensor determinant,
			Selection selection);
	
	public abstract AbstractDim getBasis(SelectionEntity dimFrom);
	
	public abstract SymbolicTensor getAxisDirection(SelectionEntity dimTo);

	public abstract  Selection getSelection(SelectionEntity sdimFrom, StudyFeature studyFeature);
	
	public abstract void addVariable(VariableDataBase vdb, SymbolicTensor e, Selection selectionByCoordSys, SelectionEntity sdimTo,
			VariableInfo target);
	
	public abstract SymbolicTensor getVariableFor(VariableDataBase vdb, SelectionEntity sdimFrom);
	
	public abstract SymbolicTensor getOrigin(SelectionEntity sdimFrom);
	
	/**
	 * Unless an implementer overrides it, the target dimension is the basis of that same entity.
	 */
	public default AbstractDim getDim(SelectionEntity sdimTo) {
		return getBasis(sdimTo);
	}
	
	boolean[] getAxisFlags(SelectionEntity sdimFrom);

}
