/*
 * Maps string identifiers to enum constants that build design instances, and creates and checks
 * those instances on request. Each public method looks up a constant by kind through the inherited
 * registry, delegates to it, and then verifies the result; for example, a created instance must
 * report the same identifier as the kind it was made for. When a constant does not state its own
 * identifier or description, the value is read from a throwaway instance built against the shared
 * DummyMode. Subclasses decide how an identifier and a description are read from an instance.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.FeatureFactory;
import com.zentaria.applapi.ModeHooks;
import com.zentaria.applapi.ModelContributor;
import com.zentaria.applapi.PairConstraint;
import com.zentaria.applapi.AbstractPostInfo;
import com.zentaria.applapi.SettingsBuilder;
import com.zentaria.applapi.util.design.Identifiable.EnumRegistry;
import com.zentaria.applapi.util.design.ProviderInterface.AiProviderKind;
import com.zentaria.applapi.util.design.ProviderInterface.AvProviderKind;
import com.zentaria.applapi.util.design.ProviderInterface.ProviderKind;
import com.zentaria.model.analysis.AnalysisID;
import com.zentaria.model.analysis.IAnalysisOperation;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplField;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IDiscretizationInfo;
import com.zentaria.model.applapi.LambdaInfo;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.automodeling.IAutoMeshSuggestion;
import com.zentaria.model.automodeling.IAutoSolverSuggestion;
import com.zentaria.model.internal.FrameType;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.StudyFeature;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.nativeutil.properties.Property;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.license.LicenseType;

public abstract class DesignItemProvider<T, U extends Enum<U> & ProviderInterface<T>> extends EnumRegistry<U> {

    /**
     * Static so that it exists before any registry is built: the EnumRegistry constructor calls
     * the overridden getIdentifier, which may need this mode before subclass fields are set.
     */
    private static DummyMode dummyMode = new DummyMode();

    protected DesignItemProvider(Class<U> enumClass) {
        super(enumClass);
    }

    /**
     * cKind must be registered, because findConstant returns null otherwise. A null or empty
     * container list is reported as an error rather than passed on.
     */
    public LnkConstrPropContainer[] getLinkConstructorContainers(PropFeature feature, String cKind) {
        LnkConstrPropContainer[] result = findConstant(cKind).getLinkConstructorContainers(feature);
        if (result == null || result.length == 0) {
            throw new RuntimeException("No constructors found.");
        }
        return result;
    }

    /**
     * The kind stored in the container selects the constant, and the built instance must report
     * that same identifier, so a container cannot produce an instance of another kind.
     */
    public T createInstance(PropFeature feature, LnkConstrPropContainer container, BaseApplMode mode) {
        String cKind = container.getContainerKind();
        U constant = findConstant(cKind);
        T result = createInstance(feature, container, mode, constant);
        if (!cKind.equals(getIdentifier(result))) {
            throw new RuntimeException("Internal design error.");
        }
        return result;
    }
    
    public DesignItemView getInputOutputContainer(PropFeature feature, String cKind, LnkConstrPropContainer container) {
        return findConstant(cKind).getInputOutputContainer(feature, container);
    }

    public String getDescription(String kind) {
        return getDescription(findConstant(kind));
    }

    public String getConstructorDescription(String kind) {
        return findConstant(kind).getConstructorDescription();
    }

    /**
     * Both factories return a container with no properties and no property IDs; the standard one
     * uses the fixed name "standard".
     */
    public static LnkConstrPropContainer createStandardContainer() {
        return new LnkConstrPropContainer("standard", "Standard", new Property[0], new LnkConstrPropContainer.LnkConstrPropID[0]);
    }

    public static LnkConstrPropContainer createContainer(String containerName, String description) {
        return new LnkConstrPropContainer(containerName, description, new Property[0], new LnkConstrPropContainer.LnkConstrPropID[0]);
    }

    // EnumRegistry interface

    @Override
    protected String getIdentifier(U constant) {
        // Prefers the constant's own identifier. Only when that is null is an instance built, with
        // no feature or container, and asked for its name. The registry map is filled through this
        // method, so a null result fails while the provider is being constructed.
        String constantIdentifier = super.getIdentifier(constant);
        if (constantIdentifier == null) {
            T instance = createInstance(null, null, dummyMode, constant);
            constantIdentifier = getIdentifier(instance);
        }
        if (constantIdentifier == null) {
            throw new RuntimeException("Internal design error.");
        }
        return constantIdentifier;
    }

    @Override
    protected String getDescription(U constant) {
        // Uses the same fallback as getIdentifier, so each call for a constant without its own
        // description builds a new temporary instance.
        String constantDescription = super.getDescription(constant);
        if (constantDescription == null) {
            T instance = createInstance(null, null, dummyMode, constant);
            constantDescription = getDescription(instance);
        }
        if (constantDescription == null) {
            throw new RuntimeException("Internal design error.");
        }
        return constantDescription;
    }

    protected abstract String getIdentifier(T instance);

    protected abstract String getDescription(T instance);

    /**
     * Shared by the public factory and the fallbacks above. A constant that declares an identifier
     * must build instances that report it; a constant with none is not checked here, and the
     * public createInstance instead compares the instance against the container kind.
     */
    protected T createInstance(PropFeature feature, LnkConstrPropContainer container, BaseApplMode mode, U constant) {
        T instance = constant.createInstance(feature, container, mode);
        if (instance == null) {
            throw new RuntimeException("Failed to create instance.");
        }
        String identifier = constant.getIdentifier();
        if (identifier != null && !identifier.equals(getIdentifier(instance))) {
            throw new RuntimeException("Internal design error, identifier error");
        }
        return instance;
    }
    
    /**
     * Binds the generic provider to ApplFeatureBase instances.
     */
    public static class AiItemProvider<U extends Enum<U> & AiProviderKind> extends DescribedItemProvider<ApplFeatureBase, U> {

        public AiItemProvider(Class<U> enumClass) {
            super(enumClass);
        }
    }

    /**
     * Binds the generic provider to AbstractPhysicsProp instances.
     */
    public static class AvItemProvider<U extends Enum<U> & AvProviderKind> extends DescribedItemProvider<AbstractPhysicsProp, U> {

        public AvItemProvider(Class<U> enumClass) {
            super(enumClass);
        }
    }

    /**
     * Reads the identifier and description from the feature itself, through getName and getDescr.
     */
    protected static class DescribedItemProvider<T extends AbstractApplFeature, U extends Enum<U> & ProviderKind<T>>
                                                                                        extends DesignItemProvider<T, U> {

        protected DescribedItemProvider(Class<U> enumClass) {
            super(enumClass);
        }

        @Override
        protected String getDescription(T instance) {
            return instance.getDescr();
        }

        @Override
        protected String getIdentifier(T instance) {
            return instance.getName();
        }
    }

    /**
     * Application mode handed to constants when instances are built only to look up an identifier
     * or description. Its queries answer with empty arrays, false, fixed values or null, and
     * setDefaultProp does nothing.
     */
    public static class DummyMode extends BaseApplMode {

        public DummyMode() {
            initFields();
        }

        @Override
        protected ModeHooks getApplModeFactory() {
            return new DummyModeFactory();
        }

        @Override
        public String getDescr() {
            return "dummy_descr";
        }

        @Override
        public FrameType getDefaultFrameType() {
            return FrameType.geometry;
        }

        @Override
        public int getMaxGeomShapeOrder(StudyFeature study, Physics phys) {
            return 1;
        }

        @Override
        public boolean plotInSpatialFrame() {
            return false;
        }

        @Override
        public boolean solveFor(IAnalysisOperation op, IApplMode formMode, ModelEntity entity) {
            return false;
        }

        @Override
        public void setDefaultProp(ApplModeID modeId, Physics physics) {
        }

        @Override
        public IAutoMeshSuggestion[] getAutoMeshSuggestions(Physics phys) {
            return new IAutoMeshSuggestion[0];
        }

        @Override
        public IAutoSolverSuggestion[] getAutoSolverSuggestions(Physics phys, String type) {
            return new IAutoSolverSuggestion[0];
        }

        @Override
        public LicenseType[][] getLicenseRequirements(AnalysisID aType, SDimType sdType) {
            return new LicenseType[0][0];
        }

        @Override
        public AnalysisID[] getValidAnalysisTypes() {
            return new AnalysisID[0];
        }

        @Override
        public SDimType[] supportedSDim() {
            return new SDimType[0];
        }

        @Override
        public ModelContributor[] getFeatureMakers() {
            return new ModelContributor[0];
        }

        @Override
        public PairConstraint[] getVariableMakers() throws FlException {
            return new PairConstraint[0];
        }

        /**
         * Hooks for DummyMode that report a zero space dimension and no fields, and return null
         * for the feature factory, post info and settings builder.
         */
        private static class DummyModeFactory extends ModeHooks {

            @Override
            protected int getSpaceDim(BaseApplMode baseApplMode) {
                return 0;
            }

            @Override
            protected String getModeName() {
                return "dummy_suf";
            }

            @Override
            protected IApplField[] createFields(BaseApplMode baseApplMode) {
                return new IApplField[0];
            }

            @Override
            protected FeatureFactory getFeatureFactory(BaseApplMode baseApplMode) {
                return null;
            }

            @Override
            protected AbstractPostInfo createPostInfo(BaseApplMode baseApplMode) {
                return null;
            }

            @Override
            protected SettingsBuilder createSettingsBuilder(BaseApplMode baseApplMode) {
                return null;
            }
        }

        @Override
        protected LicenseType[] licenseRequirements(AnalysisID arg0, SDimType arg1) {
            return new LicenseType[0];
        }

        @Override
        public IDiscretizationInfo getDiscretizationInfo(IApplField arg0) {
            return null;
        }

        @Override
        public LambdaInfo getLambdaInfo() {
            return null;
        }
    }
}
