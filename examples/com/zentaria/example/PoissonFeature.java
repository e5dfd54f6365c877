/*
 * Defines the domain feature that writes the Poisson equation into the model of a study step. The
 * parameter registry's callbacks declare the scalars c and f (onStart), give both the default 1
 * (onCreate) and group them (onStop). updateModel then reads the field u, makes c and a source
 * variable Q bound to f on the feature's selection, and applies the weak expression on that
 * selection. The feature is its own shape contributor and its own default listener, and it adds no
 * pair constraints.
 */
package com.zentaria.example;

import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.variables.ParamVariableData;
import com.zentaria.applapi.variables.ShapedVariable;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.util.license.LicenseType;

/**
 * The domain feature of {@link PoissonMode}: diffusion coefficient c and source f, contributing the weak term
 * -c*grad(u).grad(test(u)) + Q*test(u) and the source variable Q = f on its domains.
 */
public class PoissonFeature extends ApplFeatureBase implements ModelContributor, ApplModeListener {
    public static final String NAME = "PoissonModel";
    public static final String C = "c";
    public static final String F = "f";
    public static final String Q = "Q";

    /** The interface the feature belongs to (in a multiphysics interface, one of its sub-interfaces). */
    private final BaseApplMode own;

    public PoissonFeature(BaseApplMode mode) {
        super(NAME, "Poisson_equation", "pe", mode);
        // Stored so that getFieldTags, and through it updateModel, reads the field of the
        // interface this feature was made for.
        this.own = mode;
    }

    /** The feature writes the equation of its own interface's field. */
    @Override
    public String[] getFieldTags() {
        return own.getFieldIDs();
    }

    @Override
    protected int[] computeEDims(BaseApplMode mode, int nSDims) {
        // The feature lives only on entities of the interface's highest dimension. In the
        // two-square 2D geometry this is 2, so its selection holds domains, not boundaries.
        return new int[] {mode.getSDimMax()};
    }

    @Override
    public IApplFeature.Type getType() {
        return IApplFeature.Type.EXCLUSIVE;
    }

    @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature feature, BaseApplMode mode) {
        // The feature hands back itself, so its own updateModel supplies the equation for this
        // node.
        return new ModelContributor[] {this};
    }

    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature feature, BaseApplMode mode) {
        return new PairConstraint[0];
    }

    @Override
    public LicenseType[] licenseRequirements() {
        return new LicenseType[0];
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures() {
        return new ApplModeListener[] {this};
    }

    public void applyModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
    }

    /** Adds the source variable Q and the weak term of the feature on its selection. */
    public void updateModel(Appl2Model model, BaseApplMode mode, PhysicsFeature feature) {
        AbstractDim sdim = mode.getSDim(model.getFrameType());
        // Only the first field tag is used, which fits the single field u; its variable is found
        // by the field's name.
        ShapedVariable u = model.getVariableByName(mode.getPhysicsField(getFieldTags()[0]).field());
        SymbolicTensor c = model.createParamVariable(C, feature);
        // Q is bound to f's expression restricted to feature.selection() and takes its description
        // from the spec of f.
        SymbolicTensor q = model.createSelectedVariable(new ParamVariableData(Q, feature.getSpec(F)),
                model.createParamVariable(F, feature), feature.selection(), model.getVariableInfo());
        SymbolicTensor gradU = u.gradient(sdim);
        // Weak form of -div(c*grad(u)) = f after multiplying by test(u) and integrating by parts:
        // -c*grad(u).grad(test(u)) + Q*test(u).
        SymbolicTensor weak = gradU.dot(gradU.test()).multiply(c).negate().add(q.multiply(u.test()));
        model.applySelection(weak, feature.selection(), model.getDefaultVariableInfo());
    }

    public void onStart(ParamRegistry registry, BaseApplMode mode) {
        // Both parameters are scalars. Their defaults are set separately in onCreate.
        registry.addScalar(C, "Diffusion_coefficient");
        registry.addScalar(F, "Source_term");
    }

    public void onStop(ParamRegistry registry, BaseApplMode mode) {
        registry.addGroup2("Poisson_equation", new String[] {C, F});
    }

    public void onUpdate(ParamRegistry registry, BaseApplMode mode) {
    }

    public void onCreate(ParamRegistry registry, BaseApplMode mode) {
        // Defaults are expression strings, so c = 1 and f = 1 until a node sets its own values.
        registry.setDefault2(C, "1");
        registry.setDefault2(F, "1");
    }

    public void onRemove(ParamRegistry registry, BaseApplMode mode) {
    }
}
