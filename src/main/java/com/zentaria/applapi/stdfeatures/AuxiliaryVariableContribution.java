/*
 * Adds an auxiliary field variable to the model for a physics feature. applyModel reads the
 * feature's field variable name and frame, builds a shaped variable whose shape function comes
 * from the feature's discretization level table, and registers it on the feature's selection with
 * plotting info. updateModel is empty, so all of the work is in applyModel.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.VariableSource;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.physics.PhysicsFeature;

public class AuxiliaryVariableContribution implements ModelContributor {

    /**
     * Passed to setControlVariable on each variable created in applyModel; it is set only through
     * the constructor.
     */
    boolean elementwise = false;

    public AuxiliaryVariableContribution(boolean elementwise) {
        this.elementwise = elementwise;
    }

    @Override
    public void updateModel(Appl2Model M, BaseApplMode applmode, PhysicsFeature feature) {

    }

    @Override
    public void applyModel(Appl2Model M, BaseApplMode applmode, PhysicsFeature feature) {
        String name = getFieldVariableName(M, feature);
        // The stored frame string must match a FrameType constant name exactly, or valueOf throws
        // IllegalArgumentException.
        FrameType frame = FrameType.valueOf(feature.getParamValue(ApiRes.frame.name()).getString());
        FeatureShapeFunction shapeFunction = new FeatureShapeFunction(feature);
        int order = shapeFunction.getShapeOrder(shapeFunction.getLevel(feature));
        VariableSource source = shapeFunction.levelTable();
        ShapedVariable expr = new ShapedVariable(applmode.getFrame(frame), name);
        expr.setFieldName(name);
        // The level table is the shape source, and an empty index array is passed with it.
        expr.setShapeFunction(source, new int[]{});
        expr.setControlVariable(elementwise);

        // The label is the AuxiliaryVariableX description, then '#', then the field name.
        // Subclasses can override the three protected hooks to change the name, the label or the
        // variable info.
        String descr = variableLabel(name);
        VariableInfo info = createVariableInfo(M, order).description(descr).doPlotDerivatives(true);
        M.createSubVariable(expr, feature.selection(), info);
    }

    
    protected String getFieldVariableName(Appl2Model M, PhysicsFeature feature) {
        return feature.getParamValue(ApiRes.fieldVariableName.name()).getString();
    }
    
    protected String variableLabel(String fieldName) {
        return ApiRes.AuxiliaryVariableX.descr() + "#" + fieldName;
    }

    protected VariableInfo createVariableInfo(Appl2Model M, int order) {
        return M.getVariableInfo(order);
    }
}
