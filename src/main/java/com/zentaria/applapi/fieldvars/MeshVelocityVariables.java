/*
 * Links each user-facing mesh velocity name to the matching internal variable of the application
 * mode's frame, on the model's current selection. Names and internal expressions are paired by
 * array position, so both lists must come in the same order.
 */
package com.zentaria.applapi.fieldvars;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.FrameSDim;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB.ApiVar;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Frame;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.methods.StringUtil;

/**
 * A {@code PairConstraint} class that links the mesh velocity variables
 * {@code root.}<i>...</i> of the frame to the frame's own variables.
 */
public class MeshVelocityVariables implements PairConstraint
{

	public void applyConstraint(Appl2Model mod, BaseApplMode physMode, PhysicsFeature feat)
	{
		Frame frame = physMode.getFrameUtil().getFrame(physMode);
		AbstractDim d = new FrameSDim(frame);

		// User names are root. followed by the public time name and then by each frame coordinate,
		// matching the row order of the frame's zero variable.
		String[] userCoords = StringUtil.prependAll("root.", StringUtil
				.combine(SDimType.getPublicTime(), frame.coord()));
		String[] internalCoords = d.getZeroVar().toStringRows();
		// One info object, with plotting off and unit m/s, is shared by every link.
		VariableInfo info = mod.getVariableInfo();
		info.description(ApiVar.MeshVelocity.descr());
		info.doPlot(false);
		info.unit("m/s");
		for (int i = 0; i < userCoords.length; i++)
			if (!userCoords[i].equals("0"))
			{
				SymbolicTensor userVar = new SymbolicTensor(userCoords[i]);
				SymbolicTensor internalVar = new SymbolicTensor(internalCoords[i]);
				mod.linkVariables(userVar, internalVar,
						mod.getSelection(), info);
			}
	}
}
