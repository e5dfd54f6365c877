/*
 * Spreads the three constraint parameters (type, expression and force) over the listener
 * callbacks. onStart declares them, onUpdate limits the type to symmetric or user-defined,
 * onCreate sets the defaults, onRemove ties the force's activation to the type, and onStop groups
 * all three in a section titled by the resource description.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.ResourceDataBase;

public class ConstraintSettings2 implements ApplModeListener {

    private final ResourceDataBase resourceData;

    public ConstraintSettings2(ResourceDataBase resourceData) {
        this.resourceData = resourceData;
    }

    @Override
    public void onStart(ParamRegistry registry, BaseApplMode applmode) {
        registry.addScalar(ApiRes.constraintType.name(), ApiRes.constraintType.descr());
        registry.addScalar(ApiRes.constraintExpression.name(), ApiRes.constraintExpression.descr());
        // Only the force parameter is marked singleCard.
        registry.addScalar(ApiRes.constraintForce.name(), ApiRes.constraintForce.descr()).singleCard();
    }

    @Override
    public void onUpdate(ParamRegistry registry, BaseApplMode applmode) {
        // The first row holds the stored names and the second holds the matching display
        // descriptions, in the same order.
        registry.addValidValues2(ApiRes.constraintType.name(), new String [][]{ { ApiRes.symmetricConstraint.name(),ApiRes.userDefined.name() }, {ApiRes.symmetricConstraint.descr(),ApiRes.userDefined.descr() } });
    }

    @Override
    public void onCreate(ParamRegistry registry, BaseApplMode applmode) {
        registry.setDefault2(ApiRes.constraintType.name(), ApiRes.symmetricConstraint.name());
        registry.setDefault2(ApiRes.constraintExpression.name(), "0");  
        registry.setDefault2(ApiRes.constraintForce.name(), "0");
    }

    @Override
    public void onRemove(ParamRegistry registry, BaseApplMode applmode) {
        // The force is active only when constraintType equals userDefined, so with the default
        // symmetricConstraint it starts inactive.
        registry.addActivator(ApiRes.constraintForce.name(), ApiRes.constraintType.name(), new String [] { ApiRes.userDefined.name() }, false);
    }

    @Override
    public void onStop(ParamRegistry registry, BaseApplMode applmode) {
        registry.addGroup2(resourceData.descr(),new String [] { ApiRes.constraintType.name(),ApiRes.constraintExpression.name(), ApiRes.constraintForce.name() }).asSection();
    }
}
