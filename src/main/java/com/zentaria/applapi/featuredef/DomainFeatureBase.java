/*
 * Chooses the discretization frames of a domain feature from its material type parameter, which
 * getValueSpecs reads on each call. The value selects the material frame, the spatial frame, or
 * frames taken from the material; any other value, or a missing parameter, raises a
 * RuntimeException. Subclasses keep the exclusive-feature behavior of FeatureBase and report that
 * they use materials.
 */
package com.zentaria.applapi.featuredef;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.PhysicsApiUtil;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.MaterialDB.MatRes;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.exceptions.FlException;

/**
 * Base class for domain features whose discretization frame follows the
 * material type parameter: the material frame for solids, the spatial frame
 * for non-solids, or the frames given by the material.
 */
public abstract class DomainFeatureBase extends FeatureBase
{
	public DomainFeatureBase(String tag, String descr,
							 String scope, BaseApplMode des) throws FlException
	{
		super(tag, descr, scope, des);
	}

	@Override
	public AbstractDim[] getValueSpecs(PhysicsFeature feat)
	{
		// The presence check comes first, so the string comparisons below never run against an
		// absent parameter.
		if (!feat.hasParam(MatRes.materialType.name()))
			throw new RuntimeException("No domain type parameter found.");
		if (feat.getString(MatRes.materialType.name())
				.equals(MatRes.solid.name()))
			return new AbstractDim[]{PhysicsApiUtil
					.getScalingSpatialDim(feat, FrameType.material)};
		if (feat.getString(MatRes.materialType.name())
				.equals(MatRes.nonSolid.name()))
			return new AbstractDim[]{PhysicsApiUtil
					.getScalingSpatialDim(feat, FrameType.spatial)};
		// For frames from the material, the space dimension passed on is the one the application
		// mode reports for its own frame type.
		if (feat.getString(MatRes.materialType.name())
				.equals(ApiRes.from_mat.name()))
		{
			BaseApplMode des = (BaseApplMode) feat.getApplmode().getApp();
			return PhysicsApiUtil.getMaterialFrames(feat,
					des.getSDim(getFrameType(des)));
		}
		throw new RuntimeException("Domain type parameter illegal value : "
				+ feat.getString(MatRes.materialType.name()));
	}

	/**
	 * Domain features use materials.
	 */
	@Override
	public boolean usesMaterials()
	{
		return true;
	}
}
