/*
 * Adds a user-typed weak-form expression to the model on the feature's selection, with the
 * quadrature order and frame either chosen automatically or set by hand. The listeners from
 * createDefaultFeatures register its parameters: QuadratureSettings, a FrameSettings for the
 * quadrature frame, and the feature itself. updateModel reads those parameters, scales the
 * expression for axisymmetry when needed and passes it to addWeakForm. An AuxiliaryFieldFeature
 * child is attached, and list events on the feature start a FeatureAddListener for that auxiliary
 * field.
 */
package com.zentaria.applapi.stdfeatures;

import com.zentaria.applapi.ActiveSpecImpl;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.Appl2Model;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.DomainType;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.ParamRegistry;
import com.zentaria.applapi.variables.SymbolicTensor;
import com.zentaria.applapi.variables.VariableDB.ApiRes;
import com.zentaria.model.applapi.IApplFeature;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.Selection;
import com.zentaria.model.internal.events.LIST_EVENT_TYPES;
import com.zentaria.model.internal.events.ModelEntityListEvent;
import com.zentaria.model.internal.events.ModelEventManager;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.param.BooleanSpec;
import com.zentaria.util.license.LicenseType;
import com.zentaria.util.methods.IntArrayUtil;
import com.zentaria.util.methods.StringUtil;

public class WeakContributionFeature extends ApplFeatureBase implements ModelContributor, ApplModeListener
{

    public WeakContributionFeature(BaseApplMode appl)
    {
        super(ApiRes.WeakContribution.name(), ApiRes.WeakContribution.descr(), ApiRes.WeakContribution.shortName(), appl);
    }

    /** Derived class constructor. */
    protected WeakContributionFeature(String tag, String descr, String sname, BaseApplMode appl)
    {
        super(tag, descr, sname, appl);
    }

    /** Contributes this feature itself. */
    @Override
    public ModelContributor[] getShapeContributions(PhysicsFeature fr, BaseApplMode appl)
    {
        return new ModelContributor[]
        { this };
    }

    /** Attaches the auxiliary field child feature. */
    @Override
    public ApplFeatureBase[] getChildFeatures(BaseApplMode appl)
    {
        return new ApplFeatureBase[]
        { new AuxiliaryFieldFeature(appl) };
    }

    /** No variable contributions. */
    @Override
    public PairConstraint[] getVariableContributions(PhysicsFeature fr, BaseApplMode appl)
    {
        return new PairConstraint[0];
    }

    @Override
    public int[] computeEDims(BaseApplMode appl, int shapeIndex)
    {
        // The entity dimensions are built by IntArrayUtil.range from 0, 1 and the mode's maximum
        // space dimension, unlike the single -1 that the other features here return.
        return IntArrayUtil.range(0, 1, appl.getSDimMax());
    }

    @Override
    public IApplFeature.Type getType()
    {
        return IApplFeature.Type.CONTRIBUTING;
    }

    @Override
    public String[] getOverwrites(IApplMode mode, int shapeIndex)
    {
        return new String[0];
    }

    @Override
    public String[] getOverwrittenBy(IApplMode mode, int shapeIndex)
    {
        return new String[0];
    }

    @Override
    public DomainType[] computeDomainTypes(int shapeIndex, BaseApplMode appl)
    {
        return new DomainType[]
        { DomainType.ACTIVE, DomainType.PAIR };
    }

    @Override
    protected ApplModeListener[] createDefaultFeatures()
    {
        // The FrameSettings instance registers the quadratureFrame parameter that updateModel
        // parses as a FrameType, with the spatial frame as its default.
        return new ApplModeListener[]
        { new QuadratureSettings(), new FrameSettings(ApiRes.quadratureFrame),
                this };
    }

    /** Adds the weak expression using the chosen integration order and frame. */
    public void updateModel(Appl2Model model, BaseApplMode appl, PhysicsFeature fr)
    {

        // The defaults are order 4 and the mode's selected frame; they hold when the integration
        // order is not active and the mode has no ShapeProperty tag.
        int iorder = 4;
        FrameType ft = appl.getSelectedFrameType();
        // Axisymmetry is judged in the model's frame type, before any manual frame is read.
        boolean axisym = appl.getSDim(model.getFrameType()).getType().isAxi();
        if (fr.isActive(ApiRes.integrationOrder.name()))
        { // manual quadrature
            // With manual quadrature, the order, the frame and the axisymmetric-quadrature flag
            // come from the feature; a flag of 0 turns off axisymmetric scaling even in an
            // axisymmetric geometry.
            iorder = fr.getParamValue(ApiRes.integrationOrder.name()).getInt();
            // FrameType.valueOf throws IllegalArgumentException for a string that is not a
            // FrameType constant name; FrameSettings offers only frame type names.
            ft = FrameType.valueOf(fr.getParamValue(ApiRes.quadratureFrame.name()).getString());
            if (axisym && fr.getParamValue(ApiRes.axisymmetricQuadrature.name()).getInt() == 0)
            {
                axisym = false;
            }
        }
        else if (StringUtil.contains(appl.getModelApplMode().prop().tags(), ApiRes.ShapeProperty.name()))
        {
            // Modes with a shape-property tag use the model's own integration order instead of 4.
            iorder = model.getIntegrationOrder();
        }

        SymbolicTensor weak = model.createParamVariable(ApiRes.weakExpression.name(), fr);
        if (axisym)
        {
            // The integrand is multiplied by 2*pi times the radial axis of the chosen frame, so it
            // becomes "2*pi*r" times the expression when that axis is r.
            weak = weak.scaleBy("2*pi*" + appl.getSDim(ft).getRadialAxis());
        }
        VariableInfo vinfo = model.getVariableInfo(iorder, ft);

        addWeakForm(model, weak, fr.selection(), vinfo);
    }

    protected void addWeakForm(Appl2Model model, SymbolicTensor weak, Selection sel, VariableInfo vinfo)
    {
        // Subclasses can override this to place the weak form differently; the base version
        // applies it, with the quadrature info, to the selection.
        model.applySelection(weak, sel, vinfo);
    }

    /** Does nothing. */
    public void applyModel(Appl2Model model, BaseApplMode appl, PhysicsFeature fr)
    {
    }

    public void onStart(ParamRegistry prop, BaseApplMode appl)
    {
        // onCreate defaults weakExpression to "0" and automaticQuadrature to "1", so a new feature
        // adds nothing and uses automatic quadrature.
        prop.addScalar(ApiRes.weakExpression.name(), ApiRes.weakExpression.descr());
        BooleanSpec autoq = new BooleanSpec(ApiRes.automaticQuadrature.descr());
        prop.addSpec(ApiRes.automaticQuadrature.name(), autoq);
    }

    public void onUpdate(ParamRegistry prop, BaseApplMode appl)
    {
    }

    public void onCreate(ParamRegistry prop, BaseApplMode appl)
    {
        prop.setDefault2(ApiRes.weakExpression.name(), "0");
        prop.setDefault2(ApiRes.automaticQuadrature.name(), "1");
    }

    public void onStop(ParamRegistry prop, BaseApplMode appl)
    {

        ActiveSpecImpl g = prop.addGroup2(ApiRes.WeakContribution.descr(), new String[]
        {ApiRes.weakExpression.name()});

        g.asSection();

        // The quadrature section holds the automatic flag and the settings group, and it starts
        // collapsed.
        g = prop.addGroup2(ApiRes.QuadratureSettings.descr(), new String[]
        { ApiRes.automaticQuadrature.name(), ApiRes.quadratureSettingsGroup.name() });
        g = g.asSection();

        g.annotate().section().expanded(false);
    }

    public void onRemove(ParamRegistry prop, BaseApplMode appl)
    {
        // Links the quadrature settings group to automaticQuadrature having the single value "0",
        // which is the manual setting.
        prop.addActivator(ApiRes.quadratureSettingsGroup.name(),
                ApiRes.automaticQuadrature.name(), new String[]
                { "0" }, false);
    }

    @Override
    public LicenseType[] licenseRequirements()
    {
        return new LicenseType[0];
    }

    @Override
    protected void registerEventHandlers(ModelEventManager eventManager,
            BaseApplMode appl, PhysicsFeature feature)
    {
        // This tag must equal the one checked in onEntityListEvent, or the events registered here
        // never reach the FeatureAddListener.
        String handler = "UpdateDefaultsAndValidValuesHandler";
        eventManager.addListEventHandler(feature.feature(), LIST_EVENT_TYPES.ANY,
                feature, handler, false);
    }

    @Override
    protected void onEntityListEvent(ModelEntityListEvent event,
            PhysicsFeature feature, BaseApplMode appl)
    {
        String handler = "UpdateDefaultsAndValidValuesHandler";
        if (handler.equals(event.getTag()))
        {
            // Each matching event creates a new FeatureAddListener for the AuxiliaryField tag and
            // passes it the event.
            FeatureAddListener listener = new FeatureAddListener(
                    ApiRes.AuxiliaryField.name());
            listener.handleAddEvent(event);
        }
    }

    /** Marks the feature as a custom feature. */
    @Override
    public boolean isCustomFeature() {return true;}
}
