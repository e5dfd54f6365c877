/*
 * Models a shaped tensor variable that is tied to another tensor through a named constraint, and
 * offers static helpers that build symbolic displacement and plane-angle names. addConstraints
 * creates one constraint from constrName and adds one feature per nonzero component, equating the
 * destination component to the matching origin component. Each feature then receives the caller's
 * selection. Copies go through copyFrom, so constrName travels with the superclass state.
 * updateShapes leaves shapes untouched for this type.
 */
package com.zentaria.applapi.variables;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.VariableBuilder;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Constr;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicalQuantityID;
import com.zentaria.util.methods.StringUtil;

/**
 * {@link ShapedVariable} controlled by a {@link Constr}.
 *
 * @hide
 */
public class ConstrainedShapedVariable
extends ShapedVariable {
	/**
	 * Name handed to varBuilder.createConstr; it is set by the first constructor and by copyFrom.
	 */
	private String constrName;

	/** Construct dependent tensor variable. */
	public ConstrainedShapedVariable(AbstractDim dim, Frame frame, String[] dims, String constrName) {
		super(dim, frame, dims);
		this.constrName = constrName;
	}

	/** Copy constructor */
	public ConstrainedShapedVariable(ConstrainedShapedVariable base, String frame) {
		super(base, frame);
		copyFrom(base);
	}

	/**
	 * Overrides the inherited shape update with a no-op.
	 */
	@Override
	public void updateShapes(VariableBuilder vb, VariableInfo vi) {
	}

	@Override
	void addConstraints(SymbolicTensor destination, SymbolicTensor origin, VariableBuilder varBuilder, Selection selection) {
		Constr constr = varBuilder.createConstr(new String[]{this.constrName});
		// Origin is indexed with the same single index, so it needs at least as many components as
		// destination.
		int numberOfComponents = destination.components.length;
		for (int iEquation = 0; iEquation < numberOfComponents; iEquation++) {
			// Components that are identically zero need no constraint
			if (destination.getComponent(new int[]{iEquation}).assembleText().equals("0")) {
				continue;
			}
			SymbolicTensor lhs = new SymbolicTensor(destination.getComponent(new int[]{iEquation}).toString());
			SymbolicTensor rhs = new SymbolicTensor(origin.getComponent(new int[]{iEquation}).toString());
			// The new feature's selection is overwritten with the caller's selection.
			Selection eqSelection = varBuilder.createConstrFeature(constr, lhs, rhs).selection();
			SelectionUtils.copySelection(selection, eqSelection);
		}
	}

	protected void copyFrom(ConstrainedShapedVariable base) {
		super.copyFrom(base);
		this.constrName = base.constrName;
	}

	@Override
	public SymbolicTensor clone() {
		// The copy constructor already calls copyFrom, so this second call assigns the same fields
		// again.
		ConstrainedShapedVariable tsv = new ConstrainedShapedVariable(this, this.frameTag);
		tsv.copyFrom(this);
		return tsv;
	}

	public static SymbolicTensor displacementSymbol(Appl2Model model) {
		// The displacement names are joined as identifiers with "ts" appended; for example, names
		// "u" and "v" give "uvts" when toIdentifier leaves them unchanged.
		SymbolicTensor result = model.getQuantityVariable(PhysicalQuantityID.DISPLACEMENT, new String[0]).inPlaneVectors(new int[0]);
		String resultString = "";
		for (String name : result.getNames()) {
			resultString += StringUtil.toIdentifier(name);
		}
		resultString += "ts";
		return new SymbolicTensor(resultString);
	}

	/** Return the plane angle with coordinate name "s" on the components that have no unit. */
	public static SymbolicTensor planeAngleS(Appl2Model model) {
		SymbolicTensor result = model.getQuantityVariable(PhysicalQuantityID.PLANEANGLE, new String[0]).clone();
		// Only the first three components are checked; unitless ones get "s" appended to their
		// text, for example "x" becomes "xs".
		for (int i = 0; i < 3; i++) {
			if ( ! result.getComponent(new int[]{i}).hasUnit()) {
				result.getComponent(new int[]{i}).appendText("s");
			}
		}
		return result;
	}

	/** Return the plane angle with coordinate name "ss" on the components that have no unit. */
	public static SymbolicTensor planeAngleSS(Appl2Model model) {
		SymbolicTensor result = model.getQuantityVariable(PhysicalQuantityID.PLANEANGLE, new String[0]).clone();
		for (int i = 0; i < 3; i++) {
			if ( ! result.getComponent(new int[]{i}).hasUnit()) {
				result.getComponent(new int[]{i}).appendText("ss");
			}
		}
		return result;
	}
}
