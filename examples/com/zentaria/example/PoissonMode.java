/*
 * Assembles the physics interface: PoissonHooks supplies its name, field, settings and features,
 * and the spatial frame is its default. getFeatureMakers returns one anonymous contributor. Its
 * applyModel creates a shaped variable for every component of every field on the interface's
 * selection. Its updateModel classifies the boundaries and constrains those same variables on the
 * exterior ones. Only stationary studies are offered, and post-processing yields just a scalar
 * plot of u on domains.
 */
package com.zentaria.example;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.DomainTypeClassifier;
import com.zentaria.applapi.ModeHooks;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.util.SelectionUtils;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.ComAnalysisID;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IApplPostInfoProvider;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsField;
import com.zentaria.model.operations.ExpressionInfo;
import com.zentaria.util.license.LicenseType;

/**
 * The smallest concrete physics interface: one scalar dependent variable u solved for by
 * -div(c*grad(u)) = f (see {@link PoissonFeature}), u = 0 on the exterior boundaries.
 */
public class PoissonMode extends BaseApplMode implements IApplPostInfoProvider {

    @Override
    protected ModeHooks getApplModeFactory() {
        return new PoissonHooks();
    }

    @Override
    public FrameType getDefaultFrameType() {
        return FrameType.spatial;
    }

    /** Creates the shaped variable of each field component on the interface's selection. */
    @Override
    public ModelContributor[] getFeatureMakers() {
        return new ModelContributor[] {new ModelContributor() {
            public void applyModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
                // Loops over every field tag, so a field added in the hooks would also get its
                // variable here.
                for (String tag : mode.getFieldTags()) {
                    PhysicsField field = mode.getPhysicsField(tag);
                    for (String component : field.component()) {
                        ShapedVariable var = new ShapedVariable(mode.getFrame(model.getFrameType()), component);
                        // The description comes from the field, and the variable info is looked up
                        // by the component's index in the model.
                        model.createSubVariable(var, mode.getModelApplMode().selection(),
                                model.getVariableInfo(model.getIndex(component)).description(field.getField().getFieldDescr()));
                    }
                }
            }

            /** Constrains u to zero on the exterior boundaries, as the domain classifier finds them. */
            public void updateModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
                // Boundaries are one dimension below the domains, for example dim 1 in a 2D
                // geometry.
                int dim = mode.getSDimMax() - 1;
                DomainTypeClassifier classifier = mode.getDomainClassifier();
                DomainType[] types = classifier.classifyEntities(mode.getModelApplMode().selection(), model.getModel(), dim);
                // Starts from an empty selection of boundary dimension derived from the
                // interface's selection, then fills it with the exterior entities.
                Selection exterior = SelectionUtils.emptyCopy(SelectionUtils.selectionAtDimension(mode.getModelApplMode().selection(), dim));
                for (int i = 0; i < types.length; i++) {
                    if (classifier.derivesFrom(types[i], DomainType.EXTERIOR, dim)) {
                        // types is 0-based while entity numbers are 1-based, so types[0] describes
                        // boundary 1.
                        exterior.add(new int[] {i + 1});
                    }
                }
                for (String tag : mode.getFieldTags()) {
                    for (String component : mode.getPhysicsField(tag).component()) {
                        ShapedVariable u = model.getVariableByName(component);
                        // Links each component with its own test function on the exterior
                        // selection, under a constraint named after the variable; this gives u = 0
                        // there.
                        model.linkVariables(u, u.test(), exterior, VariableInfo.constraint(u.getFullName(), mode.getModelApplMode()));
                    }
                }
            }
        }};
    }

    @Override
    public PairConstraint[] getVariableMakers() {
        return new PairConstraint[0];
    }

    @Override
    public AnalysisID[] getValidAnalysisTypes() {
        // Stationary is the only analysis the interface accepts.
        return new AnalysisID[] {ComAnalysisID.Stationary};
    }

    @Override
    protected LicenseType[] licenseRequirements(AnalysisID analysisID, SDimType sDimType) {
        return new LicenseType[0];
    }

    /** The default plot: u on the interface's domains. */
    public ExpressionInfo.Data[] getScalarDomainPostExprs(IApplMode mode, PhysicsFeature feature, int dim) {
        // Boundary, edge and point dimensions get no plot; in 2D only dim 2 gets one.
        if (dim != getSDimMax()) {
            return new ExpressionInfo.Data[0];
        }
        // The plot uses the first field, u, with the field's description as its title.
        PhysicsField u = getPhysicsField(getFieldIDs()[0]);
        return new ExpressionInfo.Data[] {new ExpressionInfo.Data(u.field(), u.getField().getFieldDescr())};
    }

    public ExpressionInfo.Data[] getVectorDomainPostExprs(IApplMode mode, PhysicsFeature feature, int dim) {
        return new ExpressionInfo.Data[0];
    }

    public ExpressionInfo.Data[] getGlobalPostExprs(IApplMode mode, PhysicsFeature feature) {
        return new ExpressionInfo.Data[0];
    }
}
