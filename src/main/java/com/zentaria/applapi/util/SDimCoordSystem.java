/*
 * Describes a coordinate system by its SDimType and coordinate names, built either from explicit
 * names with a type derived from the dimension count and RZ flag, or from a type's default names.
 */
package com.zentaria.applapi.util;

import com.zentaria.model.applapi.SDimType;
import com.zentaria.util.methods.StringUtil;

public class SDimCoordSystem extends AbstractDim
{
	private SDimType type;
	private String[] coordNames;

	public SDimCoordSystem(int numDims, String[] coords, boolean isRZ)
	{
		type = SDimType.settingsToType(numDims, isRZ);
		// The array is stored as given, and its length is not checked against numDims.
		this.coordNames = coords;
	}

	public SDimCoordSystem(SDimType type)
	{
		this.type = type;
		this.coordNames = type.getDefaultCoordNames();
	}


	public String[] getCoordNames()
	{
		return coordNames;
	}

	public SDimType getType()
	{
		return type;
	}

	@Override
	public String getCoordsysTag()
	{
		return "#CoordSDim";
	}

	public boolean isInvalid()
	{
		return false;
	}
	
	@Override
	public String getTypeName() {
	    // The type name is "c." followed by the names joined by StringUtil.join.
	    return "c."+ StringUtil.join(coordNames);
	}

	@Override
	public String toString()
	{
		// For a two-dimensional type with names r and z this builds "2-dimensional CoordSDim with
		// coordinates :r, z".
		String r = type.getNSDim() + "-dimensional CoordSDim with coordinates :";
		for (int i = 0; i < coordNames.length; i++)
		{
			if (i > 0)
			{
				r = r + ", ";
			}
			r += coordNames[i];
		}
		return r;
	}
}
