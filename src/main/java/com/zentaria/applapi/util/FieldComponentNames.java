package com.zentaria.applapi.util;

import com.zentaria.applapi.AbstractPostInfo;
import com.zentaria.applapi.BaseApplMode;

/**
 * Post-processing info that uses the first component of the first physics
 * field as the default scalar expression.
 */
public class FieldComponentNames extends AbstractPostInfo {

	/**
	 * @see com.zentaria.applapi.AbstractPostInfo#scalarExpression(int,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public String scalarExpression(int level, BaseApplMode appl) {
		String expr;
		// A negative level yields no expression. Every level of zero or above gives the same
		// result, since level is not used otherwise.
		if (level < 0)
			return null;
		expr = firstComponent(appl);
		// The bare component name is qualified with the model application mode's short scope. When
		// there is no field or no component, null is returned without qualification.
		if (expr != null)
			expr = appl
				.getModel()
				.physics()
				.getVarData()
				.getFullScalarVariableName(expr,
						appl.getModelApplMode().shortScopeDot());
		return expr;
	}

	/**
	 * @see com.zentaria.applapi.AbstractPostInfo#scalarExpressions(int,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public String[] scalarExpressions(int level, BaseApplMode appl) {
		return null;
	}

	/**
	 * @see com.zentaria.applapi.AbstractPostInfo#vectorExpression(int,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public String vectorExpression(int level, BaseApplMode appl) {
		return null;
	}

	/**
	 * @see com.zentaria.applapi.AbstractPostInfo#deformExpression(int,
	 *      com.zentaria.applapi.BaseApplMode)
	 */
	@Override
	public String deformExpression(int level, BaseApplMode appl) {
		return null;
	}

	/**
	 * Find and return the name of the first component.
	 * 
	 * @return Name of component.
	 */
	protected String firstComponent(BaseApplMode appl) {
		String[] fieldTags = appl.getFieldTags();
		String[] component;

		// Only the first field tag and the first component of its field are consulted. An empty
		// tag or component array gives null.
		if (fieldTags.length > 0) {
			component = appl.getPhysicsField(fieldTags[0]).component();
			if (component.length > 0) {
				return component[0];
			}
		}
		return null;
	}
}
