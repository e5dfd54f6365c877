/*
 * Registers a constraint-type parameter and a boolean weak-constraints flag on a ParamRegistry
 * through listener callbacks. onStart declares both parameters, and onUpdate limits the constraint
 * type to symmetric or unidirectional. onCreate sets the constraint type's default, and onStop
 * groups both parameters into an advanced physics section. The constructor argument chooses that
 * default, and onRemove does nothing.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.param.BooleanSpec;
import com.zentaria.nativeutil.properties.IAnnotation;

public class ConstraintSettings implements ApplModeListener
{

    /**
     * Written as the default in onCreate; the no-argument constructor uses the symmetric
     * constraint name, which is one of the two values onUpdate allows.
     */
    private String constraintType;

    public ConstraintSettings(String ctype)
    {
        constraintType = ctype;
    }

    public ConstraintSettings()
    {
        constraintType = ApiRes.symmetricConstraint.name();
    }

    public void onRemove(ParamRegistry reg, BaseApplMode appl)
    {
    }

    public void onCreate(ParamRegistry reg, BaseApplMode appl)
    {
        reg.setDefault2(ApiRes.constraintType.name(), constraintType);
    }

    public void onStop(ParamRegistry reg, BaseApplMode appl)
    {
        reg.addGroup2(ApiRes.ConstraintSettings.descr(),
                new String[]
                { ApiRes.constraintType.name(), ApiRes.weakConstraints.name() }).asSection()
                .annotate().section().advanced(IAnnotation.AdvancedType.ADVANCED_PHYSICS);
    }

    public void onStart(ParamRegistry reg, BaseApplMode appl)
    {
        reg.addScalar(ApiRes.constraintType.name(),
                ApiRes.constraintType.descr()).singleCard();
        reg.addSpec(ApiRes.weakConstraints.name(), new BooleanSpec(ApiRes.weakConstraints.descr()));
    }

    public void onUpdate(ParamRegistry reg, BaseApplMode appl)
    {
        // The first row holds the stored names and the second row their descriptions, in the same
        // column order.
        reg.addValidValues2(ApiRes.constraintType.name(),
                new String[][]
                {
                        {
                                ApiRes.symmetricConstraint.name(),
                                ApiRes.unidirectionalConstraint.name() },
                        {
                                ApiRes.symmetricConstraint.descr(),
                                ApiRes.unidirectionalConstraint.descr() } });
    }
}
