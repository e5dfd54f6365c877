/*
 * Checks how design items reach a caller through the design-provider API. Plugin maps the FEATURE
 * link type to a helper built over the Items enum and answers every other type with nothing, while
 * BuiltIn passes identifiers and instances on to a PoissonCreator. Most tests follow the order a
 * designer would use: list identifiers, fetch the link-constructor containers of one item, then
 * build a new instance from a container whose kind ties it back to its item. The loaded-design
 * test calls register() before reading builder features, and the last two tests exercise
 * link-constructor containers and the variable item table on their own.
 */
package com.zentaria.applapi.util.design;

import static com.zentaria.example.RunExample.register;
import static org.junit.jupiter.api.Assertions.*;

import com.zentaria.applapi.AbstractApplModeCreatorProvider;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.stdfeatures.WeakContributionFeature;
import com.zentaria.applapi.util.design.LnkConstrPropContainer.LINK_TYPE;
import com.zentaria.applapi.util.design.LnkConstrPropContainer.LnkConstrPropID;
import com.zentaria.applapi.variables.VariableDB;
import com.zentaria.example.PoissonCreator;
import com.zentaria.example.PoissonFeature;
import com.zentaria.example.PoissonMode;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.nativeutil.properties.Property;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * J23: design items of a plug-in (identifiers, link-constructor containers, new instances, loaded designs), through
 * an enum-backed {@link DesignItemProvider} behind an {@link AbstractDesignItemPublishedProvider}, and the built-in
 * interfaces through {@link AbstractApplModeCreatorProvider} with the example's Poisson interface.
 */
class DesignItemTest {

    /** Items of a plug-in: the Poisson feature, a weak contribution (named by its instance), a misnamed item. */
    enum Items implements ProviderInterface.AiProviderKind {
        /**
         * The test expects this item listed as PoissonModel, so the first identifier, container
         * and description all follow this constant.
         */
        POISSON(PoissonFeature.NAME, "Poisson_equation"),
        /**
         * Even with a null identifier and description, the helper lists this item as
         * WeakContribution with description Weak_contribution, as later assertions expect; its
         * container kind is set explicitly in getLinkConstructorContainers.
         */
        WEAK(null, null),
        /**
         * The identifier Broken does not match the name of the PoissonFeature that createInstance
         * builds for it, so getNewInstance on its container throws the identifier error checked in
         * newInstanceMustCarryTheIdentifierOfItsItem.
         */
        BROKEN("Broken", "Broken_item");

        private final String id;
        private final String descr;

        Items(String id, String descr) {
            this.id = id;
            this.descr = descr;
        }

        public String getIdentifier() { return id; }
        public String getDescription() { return descr; }

        /**
         * Returns one Standard container per item. It is named after the enum constant, so WEAK's
         * container is named WEAK and not by its identifier. Its kind is set to the identifier, or
         * to WeakContribution for WEAK, whose identifier is null; getNewInstance matches on this
         * kind, and a container of kind none yields null.
         */
        public LnkConstrPropContainer[] getLinkConstructorContainers(PropFeature parent) {
            LnkConstrPropContainer c = DesignItemProvider.createContainer(name(), "Standard");
            c.setContainerKind(this == WEAK ? "WeakContribution" : id);
            return new LnkConstrPropContainer[] {c};
        }

        /**
         * Every constant except WEAK builds a PoissonFeature, including BROKEN, which is what
         * makes its identifier check fail.
         */
        public ApplFeatureBase createInstance(PropFeature feature, LnkConstrPropContainer container, BaseApplMode mode) {
            return this == WEAK ? new WeakContributionFeature(mode) : new PoissonFeature(mode);
        }

        public String getConstructorDescription() { return "Constructor_of_" + name(); }

        /**
         * Every item gets a new, empty VariableDesignItems as its input/output view.
         */
        public DesignItemView getInputOutputContainer(PropFeature parent, LnkConstrPropContainer container) {
            return new VariableDesignItems();
        }
    }

    /**
     * Serves only the FEATURE link type: for any other type getProviderHelper returns null, and
     * the assertions show the provider then answering with an empty identifier array or a null
     * description.
     */
    static class Plugin extends AbstractDesignItemPublishedProvider {
        /**
         * One helper over the Items enum; the assertions show it following declaration order,
         * giving PoissonModel, WeakContribution, Broken in identifiers, containers and
         * descriptions.
         */
        final DesignItemProvider<ApplFeatureBase, Items> helper = new DesignItemProvider.AiItemProvider<Items>(Items.class);

        protected DesignItemProvider getProviderHelper(LINK_TYPE linkType) {
            return linkType == LINK_TYPE.FEATURE ? helper : null;
        }

        protected String providerId() { return "com.zentaria.example"; }
        public String getProviderDescription() { return "Example_features"; }
    }

    /** The built-in interfaces of the example as a design provider. */
    static class BuiltIn extends AbstractApplModeCreatorProvider {
        /**
         * Every method below delegates to this one creator, so this provider's identifiers are the
         * creator's registered ID.
         */
        private final PoissonCreator creator = new PoissonCreator();

        public ApplModeID[] registerApplModeIDs(TYPE type) { return creator.registerApplModeIDs(type); }
        public IApplMode create(ApplModeID id) { return creator.create(id); }
        protected String providerId() { return "com.zentaria.example"; }
        public String getProviderDescription() { return "Built-in_interfaces"; }
    }

    /**
     * Builds a PoissonMode that carries the first mode ID the creator registers and has initFields
     * applied; each call returns a new mode to pass to getNewInstance.
     */
    private static BaseApplMode poissonMode() {
        BaseApplMode mode = new PoissonMode();
        mode.setApplModeID(new PoissonCreator().registerApplModeIDs(null)[0]);
        mode.initFields();
        return mode;
    }

    @Test
    void j23_designItemsOfAPlugin() {
        DesignProvider plugin = new Plugin();
        // The provider name is the providerId value.
        assertEquals("com.zentaria.example", plugin.getProviderName());
        assertArrayEquals(new String[] {"PoissonModel", "WeakContribution", "Broken"}, plugin.getIdentifiers(LINK_TYPE.FEATURE));
        assertArrayEquals(new String[0], plugin.getIdentifiers(LINK_TYPE.PROPERTY));
        // all containers of all items, then the containers of one
        LnkConstrPropContainer[] all = plugin.getLinkConstructorContainers(LINK_TYPE.FEATURE, null, null);
        assertEquals(3, all.length);
        assertEquals("WEAK", all[1].getContainerName());
        // Passing an identifier narrows the result to that item's containers; their kind,
        // PoissonModel, lets getNewInstance find POISSON and build a feature whose name matches.
        LnkConstrPropContainer poisson = plugin.getLinkConstructorContainers(LINK_TYPE.FEATURE, null, "PoissonModel")[0];
        ApplFeatureBase made = plugin.getNewInstance(LINK_TYPE.FEATURE, null, poissonMode(), poisson);
        assertEquals("PoissonModel", made.getName());
    }

    @Test
    void j23_designFilesOfAPlugin() {
        // Registers the example before the plug-in's design files are read.
        register();
        // the nodes of the plug-in's mphdev/poisson.mphdev by the identifiers their design operations give
        Map<String, PropFeature> features = new Plugin().getBuilderFeatures(LINK_TYPE.FEATURE, null);
        assertEquals(Set.of("PoissonSource", "PoissonFlux"), features.keySet());
        assertEquals("pf2", features.get("PoissonFlux").tag());
        // A design name restricts the result to that design, and interface nodes come back under
        // INTERFACE; PROPERTY or an unknown design name gives an empty map.
        Map<String, PropFeature> interfaces = new Plugin().getBuilderFeatures(LINK_TYPE.INTERFACE, "Poisson_design");
        assertEquals("pi1", interfaces.get("PoissonEquation").tag());
        assertTrue(new Plugin().getBuilderFeatures(LINK_TYPE.PROPERTY, "Poisson_design").isEmpty());
        assertTrue(new Plugin().getBuilderFeatures(LINK_TYPE.FEATURE, "Other_design").isEmpty());
        // a provider that has served all designs still filters by the name asked for
        Plugin plugin = new Plugin();
        plugin.getBuilderFeatures(LINK_TYPE.FEATURE, null);
        assertTrue(plugin.getBuilderFeatures(LINK_TYPE.FEATURE, "Other_design").isEmpty());
    }

    @Test
    void j23_builtInInterfacesAsDesignItems() {
        BuiltIn provider = new BuiltIn();
        // The single creator ID appears under both INTERFACE and FEATURE, and PROPERTY has no
        // identifiers.
        assertArrayEquals(new String[] {PoissonCreator.ID}, provider.getIdentifiers(LINK_TYPE.INTERFACE));
        assertArrayEquals(new String[] {PoissonCreator.ID}, provider.getIdentifiers(LINK_TYPE.FEATURE));
        assertArrayEquals(new String[0], provider.getIdentifiers(LINK_TYPE.PROPERTY));
        assertEquals("Poisson_equation", provider.getDescription(LINK_TYPE.INTERFACE, PoissonCreator.ID));
        // The constructor description of a built-in feature is the fixed text Feature.
        assertEquals("Feature", provider.getConstructorDescription(LINK_TYPE.FEATURE, PoissonCreator.ID));
        LnkConstrPropContainer[] features = provider.getLinkConstructorContainers(LINK_TYPE.FEATURE, null, PoissonCreator.ID);
        assertEquals(PoissonFeature.NAME, features[0].getContainerName());
        assertEquals("Poisson_equation", features[0].getContainerLabel());
        // The container's kind is set to the creator ID before getNewInstance, the same key the
        // plugin's containers get in getLinkConstructorContainers.
        features[0].setContainerKind(PoissonCreator.ID);
        ApplFeatureBase made = provider.getNewInstance(LINK_TYPE.FEATURE, null, poissonMode(), features[0]);
        assertEquals(PoissonFeature.NAME, made.getName());
        // An INTERFACE instance is built from a standard container whose kind is the creator ID,
        // and it comes back as a PoissonMode, not a feature.
        LnkConstrPropContainer iface = DesignItemProvider.createStandardContainer();
        iface.setContainerKind(PoissonCreator.ID);
        assertTrue(provider.getNewInstance(LINK_TYPE.INTERFACE, null, poissonMode(), iface) instanceof PoissonMode);
    }

    @Test
    void descriptionsAndConstructorDescriptionsAreTheHelpersOwn() {
        Plugin plugin = new Plugin();
        // getDescription gives the helper's description, getConstructorDescription its constructor description
        assertEquals("Poisson_equation", plugin.getDescription(LINK_TYPE.FEATURE, "PoissonModel"));
        assertEquals("Weak_contribution", plugin.getDescription(LINK_TYPE.FEATURE, "WeakContribution"));
        assertEquals("Constructor_of_POISSON", plugin.getConstructorDescription(LINK_TYPE.FEATURE, "PoissonModel"));
        // An unknown identifier gives a null constructor description, and a link type the plugin
        // does not serve gives a null description.
        assertNull(plugin.getConstructorDescription(LINK_TYPE.FEATURE, "none"));
        assertNull(plugin.getDescription(LINK_TYPE.MATERIAL, "PoissonModel"));
        // The helper's own description list holds one entry per constant in enum order, with
        // WEAK's entry filled in by the helper.
        assertArrayEquals(new String[] {"Poisson_equation", "Weak_contribution", "Broken_item"},
                plugin.helper.getDescriptions());
    }

    @Test
    void newInstanceMustCarryTheIdentifierOfItsItem() {
        Plugin plugin = new Plugin();
        // Traced: BROKEN's container has kind Broken, so createInstance is called and returns a
        // PoissonFeature named PoissonModel; that name differs from Broken, so the provider
        // throws.
        LnkConstrPropContainer broken = plugin.getLinkConstructorContainers(LINK_TYPE.FEATURE, null, "Broken")[0];
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> plugin.getNewInstance(LINK_TYPE.FEATURE, null, poissonMode(), broken));
        assertEquals("Internal design error, identifier error", e.getMessage());
        // A kind that matches no item makes getNewInstance return null instead of throwing.
        LnkConstrPropContainer none = DesignItemProvider.createStandardContainer();
        none.setContainerKind("none");
        assertNull(plugin.getNewInstance(LINK_TYPE.FEATURE, null, poissonMode(), none));
    }

    @Test
    void linkConstructorIdentifiersCountUpPerType() {
        Property[] props = {new Property("name", "Name", "a"), new Property("label", "Label", "b"),
            new Property("scale", "Scale", "1")};
        // Each property is paired by position with a type ID, and identifiers count up per type:
        // STRING, STRING, DOUBLE give string_1, string_2, double_1. Lookups work from a property
        // name to its identifier, and from an identifier to its property or type.
        LnkConstrPropContainer c = new LnkConstrPropContainer("c", "C", props,
                new LnkConstrPropID[] {LnkConstrPropID.STRING, LnkConstrPropID.STRING, LnkConstrPropID.DOUBLE});
        assertArrayEquals(new String[] {"string_1", "string_2", "double_1"}, c.getIdentifiers());
        assertEquals("string_2", c.getIdentifierForName("label"));
        assertEquals(props[2], c.findProperty("double_1"));
        assertEquals(LnkConstrPropID.STRING, c.findPropID("string_1"));
        // Three properties with only one type ID make the constructor throw.
        assertThrows(RuntimeException.class, () -> new LnkConstrPropContainer("c", "C", props,
                new LnkConstrPropID[] {LnkConstrPropID.STRING}));
    }

    @Test
    void variableItemsTableSortedByName() {
        VariableDesignItems items = new VariableDesignItems();
        // Rows come back with T before freq, which matches an ordinal comparison where upper-case
        // letters sort first; T is reported as a 3x3 matrix and freq as a scalar.
        items.addVariables(VariableDB.ApiVar.freq, VariableDB.ApiVar.T);
        items.addProperty("c", "Diffusion_coefficient", "Coefficient", new int[] {3, 1});
        assertArrayEquals(new String[] {"Name", "Description", "Size", "Physical_quantity"}, items.getItemNames());
        // Only the named columns are returned, in the order asked for.
        String[][] table = items.getItemTable(false, "Name", "Size", "Physical_quantity");
        assertArrayEquals(new String[] {"T", "Matrix_(3x3)", "Dimensionless"}, table[0]);
        assertArrayEquals(new String[] {"freq", "Scalar", "Frequency"}, table[1]);
        // Properties go to a separate table, where the size {3, 1} is shown as Vector_(3x1).
        assertArrayEquals(new String[][] {{"c", "Vector_(3x1)"}}, items.getFItemTable(false, "Property", "Size"));
    }
}
