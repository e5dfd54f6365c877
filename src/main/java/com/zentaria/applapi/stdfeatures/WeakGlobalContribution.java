/*
 * Adds a user-entered weak expression as a global contribution. The feature returns -1 as its only
 * entity dimension, has no child features and is its own settings listener. applyModel requests
 * the model's ODE named "ODE", and updateModel turns the weakExpression parameter into a variable
 * and attaches it to the first ODE if there is one.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.internal.Ode;
import com.zentaria.model.internal.physics.PhysicsFeature;

import java.util.Vector;

public class WeakGlobalContribution extends WeakContributionFeature {

    public WeakGlobalContribution(BaseApplMode applmode) { 
        super(ApiRes.WeakGlobalContribution.name(), ApiRes.WeakGlobalContribution.descr(), ApiRes.WeakGlobalContribution.shortName(),applmode);
    }

    //***** IApplFeature specific ****

    @Override
    public int[] computeEDims(BaseApplMode applmode, int dtIndex) {
        // A single entity dimension of -1 is returned whatever the mode.
        return new int[]{-1};
    }

    @Override
    public ApplFeatureBase[] getChildFeatures(BaseApplMode applmode) {
        return new ApplFeatureBase[]{};
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures() {
        // The feature is its only listener, so its own onStart and onCreate declare weakExpression
        // and set its default to "0".
        return new ApplModeListener [] { this };
    }

    //**** ModelContributor ****//

    @Override
    public void updateModel(Appl2Model M, BaseApplMode applmode, PhysicsFeature feature) {
        // Wraps this feature's weakExpression parameter as a symbolic variable and puts it in a
        // one-element vector for addOdeVariables.
        SymbolicTensor  expr = M.createParamVariable(ApiRes.weakExpression.name(), feature);
        Vector<SymbolicTensor> v = new Vector<SymbolicTensor>();
        v.add(expr);
        Ode[] odes = M.getOdes();
        // With no ODE nothing is added; with several, only odes[0] receives the expression.
        if (odes.length > 0) {
            M.addOdeVariables(odes[0], v);
        }
    }

    @Override
    public void applyModel(Appl2Model M, BaseApplMode applmode, PhysicsFeature feature) {
        // The return value is ignored; the call is made for its effect, with the flag set to true.
        M.getOde("ODE", true);
    }

    //***** onXXXX methods ****
    @Override
    public void onStart(ParamRegistry registry, BaseApplMode applmode) {
        registry.addScalar(ApiRes.weakExpression.name(), ApiRes.weakExpression.descr());
    }

    @Override
    public void onCreate(ParamRegistry registry, BaseApplMode applmode)  {
        registry.setDefault2(ApiRes.weakExpression.name(), "0");
    }

    @Override
    public void onStop(ParamRegistry registry, BaseApplMode applmode) {
    }

    @Override
    public void onRemove(ParamRegistry registry, BaseApplMode applmode) {
    }

}
