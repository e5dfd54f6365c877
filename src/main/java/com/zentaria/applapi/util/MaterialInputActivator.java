/*
 * Decides whether a parameter tied to a physical quantity should be active for a physics feature.
 * It is active when any MaterialResourceVariable of the feature leads to a material model whose
 * inputs include the quantity's field name. Two routes are checked for each variable: the
 * materials found for that input, and the variable's resources whose name equals the variable's
 * current source value. copy() rebuilds the activator for the same quantity together with copies
 * of its added constraints.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.model.applapi.ResourceDataBase;
import com.zentaria.model.internal.Material;
import com.zentaria.model.internal.MaterialModel;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.ParamActivator;
import com.zentaria.util.exceptions.FlException;

import java.util.List;
import java.util.Vector;

public class MaterialInputActivator extends ParamActivator {

    IPhysicalQuantity quantity;

    public MaterialInputActivator(IPhysicalQuantity quantity) {
        // The base activator gets an empty name and no values; the condition comes entirely from
        // fulfilled().
        super("", new String[]{});
        this.quantity = quantity;
    }
    
    @Override
    public boolean fulfilled(Physics mode, PhysicsFeature feature, int index) {
        List<MaterialResourceVariable> featuresOfType = ((AbstractApplFeature) feature.getApplfeature())
                .getFeaturesOfType(MaterialResourceVariable.class, true);
        for (MaterialResourceVariable v : featuresOfType) {
            // property is the feature's current string value of the variable's source selector,
            // which is compared against resource names below.
            String property = feature.getString(v.sourceVarName());
            List<Material> matList = PhysicsUtil.getMaterialsForInput(feature, v);
            for (Material m : matList) {
                // Null entries in the material list are skipped rather than looked up.
                if (m == null) {
                    continue;
                }
                MaterialModel matModel = PhysicsUtil.findMaterialModel(m, feature, v);
                if (matModel != null) {
                    for (String input : matModel.input()) {
                        if (input.equals(quantity.fieldName())) {
                            return true;
                        }
                    }
                }
            }
            // Second route: only the resource whose name equals the selected source value is
            // examined.
            for (ResourceDataBase r : v.getResources()) {
                try {
                    if (r.name().equals(property)) {
                        MaterialModel matModel = PhysicalQuantityManager.getApplMaterialModel(r.name());
                        if (matModel != null) {
                            for (String input : matModel.input()) {
                                if (input.equals(quantity.fieldName())) {
                                    return true;
                                }
                            }
                        }
                    }
                } catch (FlException e) {
                    //eat exception
                }
            }
        }
        return false;
    }
    
    /**
     * The value argument is not used; visibility follows the same condition as fulfilled(),
     * evaluated with the feature's own physics mode.
     */
    public boolean isAlwaysVisible(String value, PhysicsFeature feature, int index) {
        return fulfilled(feature.getApplmode(), feature, index);
    }
    
    @Override
    public ParamActivator copy() {
        // The new activator uses the same quantity reference, and each added constraint is copied
        // through its own copy().
        ParamActivator copy = new MaterialInputActivator(quantity);
        Vector<ParamActivator> acs = new Vector<ParamActivator>();
        ParamActivator[] addc = getAddConstraints();
        for (ParamActivator ac : addc) {
            acs.add(ac.copy());
        }
        copy.addConstraints(acs.toArray(new ParamActivator[]{}));
        return copy;
    }
}
