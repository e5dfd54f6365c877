/*
 * Turns the built-in application modes from registerApplModeIDs into link constructor containers,
 * and creates the matching mode, feature or property on request. To build the container arrays, it
 * creates a temporary mode instance, prepares it in 3D and collects the features or properties
 * that its factory produces. The arrays are kept in two static maps keyed by mode ID, so all
 * instances and subclasses share them. getIdentifiers fills these caches as a side effect when it
 * filters modes by content. getNewInstance builds the same descriptors against a live mode, and
 * those results are never cached.
 */
package com.zentaria.applapi;

import com.zentaria.applapi.util.design.AbstractDesignItemProvider;
import com.zentaria.applapi.util.design.DesignItemProvider;
import com.zentaria.applapi.util.design.DesignItemView;
import com.zentaria.applapi.util.design.LnkConstrPropContainer;
import com.zentaria.applapi.util.design.VariableDesignItems;
import com.zentaria.model.applapi.ApplModeID;
import com.zentaria.model.applapi.IApplModeCreator;
import com.zentaria.model.applapi.SDimType;
import com.zentaria.model.internal.PropFeature;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Provides link constructor containers and new instances for the built-in
 * application modes.
 */
public abstract class AbstractApplModeCreatorProvider extends AbstractDesignItemProvider implements IApplModeCreator {

    /**
     * Feature containers per application mode ID, shared by every instance because the field is
     * static. An ID with no features maps to an empty array, which still counts as cached.
     */
    private static Map<String, LnkConstrPropContainer[]> featureContainerCache = new HashMap<>();
    /**
     * Property containers per mode ID, filled and reused the same way as the feature cache.
     */
    private static Map<String, LnkConstrPropContainer[]> propertyContainerCache = new HashMap<>();

    @Override
    public String getConstructorDescription(LnkConstrPropContainer.LINK_TYPE type, String s) {
        // Only PROPERTY and FEATURE get a description; any other link type returns null, and s is
        // never read.
        String node = null;
        switch (type) {
            case PROPERTY:
                node = "Property";
                break;
            case FEATURE:
                node = "Feature";
                break;
        }
        return node;
    }

    @Override
    public DesignItemView getInputOutputContainer(final LnkConstrPropContainer.LINK_TYPE linkType,
                                                  final PropFeature propFeature,
                                                  final String appModeID,
                                                  final LnkConstrPropContainer prop) {

        // All arguments are ignored; each call returns a new VariableDesignItems.
        return new VariableDesignItems();
    }

    @Override
    public final LnkConstrPropContainer[] getLinkConstructorContainers(final LnkConstrPropContainer.LINK_TYPE type,
                                                                       final PropFeature pf,
                                                                       final String applModeID) {
        // A null mode ID, or a link type other than FEATURE or PROPERTY, falls through to a
        // one-element array holding the standard container; pf is not used.
        if (applModeID != null) {
            switch (type) {
                case FEATURE:
                    return getFeatureContainers(applModeID);
                case PROPERTY:
                    return getPropertyContainers(applModeID);
            }
        }
        return new LnkConstrPropContainer[]{DesignItemProvider.createStandardContainer()};
    }

    private LnkConstrPropContainer[] getFeatureContainers(String appmodeName) {
        // The first request for a mode builds and stores the array, and later requests return that
        // same array object to every caller.
        LnkConstrPropContainer[] result = featureContainerCache.get(appmodeName);
        if (result == null) {
            // Passing null as the live mode makes getFeatureDescriptors use its own temporary
            // mode; an unknown mode ID yields an empty map and so an empty array.
            Map<String, ApplFeatureBase> mapped = getFeatureDescriptors(appmodeName, null);
            result = new LnkConstrPropContainer[mapped.size()];
            int i = 0;
            // Iteration follows LinkedHashMap insertion order, so containers keep the order in
            // which the factory produced the features.
            for (ApplFeatureBase propFeature : mapped.values()) {
                result[i++] = DesignItemProvider.createContainer(propFeature.getName(), propFeature.getDescr());
            }
            featureContainerCache.put(appmodeName, result);
        }
        return result;
    }

    private LnkConstrPropContainer[] getPropertyContainers(String appModeName) {
        LnkConstrPropContainer[] result = propertyContainerCache.get(appModeName);
        if (result == null) {
            // Built like the feature array, from the properties of the settings builder instead.
            Map<String, AbstractPhysicsProp> mapped = getPropertyDescriptors(appModeName, null);
            result = new LnkConstrPropContainer[mapped.size()];
            int i = 0;
            for (AbstractPhysicsProp propFeature : mapped.values()) {
                result[i++] = DesignItemProvider.createContainer(propFeature.getName(), propFeature.getDescr());
            }
            propertyContainerCache.put(appModeName, result);
        }
        return result;
    }

    @Override
    public final String[] getIdentifiers(LnkConstrPropContainer.LINK_TYPE type) {
        // The registered IDs are fetched again on every call rather than stored.
        ApplModeID[] applIDs = registerApplModeIDs(IApplModeCreator.TYPE.BUILT_IN);
        switch (type) {
            case INTERFACE: {
                List<String> ifids = new ArrayList<String>(applIDs.length);
                for (int i = 0; i < applIDs.length; i++) {
                    if (!skipIdentifier(type, applIDs[i].getID())) {
                        ifids.add(applIDs[i].getID());
                    }
                }
                return ifids.toArray(new String[ifids.size()]);
            }
            case FEATURE: {
                List<String> fids = new ArrayList<String>(applIDs.length);
                for (ApplModeID applID : applIDs) {
                    // A mode qualifies only if it is not skipped and has at least one container;
                    // the length check builds and caches that mode's containers, so listing
                    // identifiers can instantiate each built-in mode.
                    if (!skipIdentifier(type, applID.getID()) && getFeatureContainers(applID.getID()).length > 0) {
                        fids.add(applID.getID());
                    }
                }
                return fids.toArray(new String[fids.size()]);
            }
            case PROPERTY: {
                List<String> fids = new ArrayList<String>(applIDs.length);
                for (ApplModeID applID : applIDs) {
                    if (!skipIdentifier(type, applID.getID()) && getPropertyContainers(applID.getID()).length > 0) {
                        fids.add(applID.getID());
                    }
                }
                return fids.toArray(new String[fids.size()]);
            }
            default:
                return new String[0];
        }
    }

    /**
     * Override to filter the given identifiers.
     *
     * @param type the link type
     * @param applID the application mode identifier
     * @return true if applID shall be skipped for given link type
     */
    protected boolean skipIdentifier(LnkConstrPropContainer.LINK_TYPE type, String applID) {
        // By default every identifier is kept.
        return false;
    }

    @Override
    public String getDescription(LnkConstrPropContainer.LINK_TYPE type, String identifier) {
        // All three types resolve the identifier as a mode ID; an unmatched ID or any other type
        // returns null.
        switch (type) {
            case INTERFACE:
            case FEATURE:
            case PROPERTY:
                ApplModeID applModeID = findApplModeID(identifier);
                if (applModeID != null) {
                    return applModeID.getDescr();
                }
        }
        return null;
    }

    @Override
    public <T> T getNewInstance(final LnkConstrPropContainer.LINK_TYPE type,
                                final PropFeature pf,
                                BaseApplMode am,
                                final LnkConstrPropContainer prop) {
        // The caller's dimension type is saved and forced to THREED while building; the finally
        // block restores it even on an early return or an exception.
        SDimType bck = am.getSDimType();
        try {
            am.setSDimType(SDimType.THREED);
            switch (type) {
                case INTERFACE:
                    // For INTERFACE, the container kind holds the mode ID and a fresh mode
                    // instance is returned; the cast to T is unchecked.
                    ApplModeID applModeID = findApplModeID(prop.getContainerKind());
                    if (applModeID != null) {
                        return (T) create(applModeID);
                    }
                    // no matching interface: fall back to the feature lookup
                    break;
                case FEATURE:
                    break;
                case PROPERTY:
                    // Properties are rebuilt against am and looked up by container name; an
                    // unknown name gives null.
                    return (T) getPropertyDescriptors(prop.getContainerKind(), am).get(prop.getContainerName());
                default:
                    return null;
            }
            // Reached for FEATURE, and for an INTERFACE whose kind matches no mode; the feature is
            // looked up by container name.
            return (T) getFeatureDescriptors(prop.getContainerKind(), am).get(prop.getContainerName());
        } finally {
            am.setSDimType(bck);
        }
    }

    /**
     * Linear scan over the built-in IDs that returns the first one whose ID equals identifier, or
     * null.
     */
    protected ApplModeID findApplModeID(String identifier) {
        ApplModeID[] applIDs = registerApplModeIDs(IApplModeCreator.TYPE.BUILT_IN);
        for (ApplModeID applID : applIDs) {
            if (applID.getID().equals(identifier)) {
                return applID;
            }
        }
        return null;
    }

    private Map<String, ApplFeatureBase> getFeatureDescriptors(String appmodeName, BaseApplMode intAm) {
        try {
            Map<String, ApplFeatureBase> mapped = new LinkedHashMap<>();
            ApplModeID id = findApplModeID(appmodeName);
            if (id != null) {
                // A new mode is created even when intAm is given, because the factory is taken
                // from it; it is set to 3D, given an empty sub-application list and initialized
                // before the factory is requested.
                BaseApplMode propAm = (BaseApplMode) create(id).setApplModeID(id);
                BaseApplMode am = intAm != null ? intAm : propAm;
                propAm.setSDimType(SDimType.THREED);
                propAm.initSubApps(new ArrayList<>());
                propAm.initFields();
                FeatureFactory ff = propAm.getApplModeFactory().getFeatureFactory(intAm != null ? intAm : am);
                // Names of pair features from the first pass are handed to namedFeatures; a named
                // feature with an existing name replaces that entry in place.
                HashSet<String> pairfeatureNames = new HashSet<>();
                for (ApplFeatureBase feature : ff.createFeatures(intAm != null ? intAm : am)) {
                    mapped.put(feature.getName(), feature);
                    if (feature.isPairFeature()) {
                        pairfeatureNames.add(feature.getName());
                    }
                }
                for (ApplFeatureBase feature : ff.namedFeatures(intAm != null ? intAm : am, pairfeatureNames)) {
                    mapped.put(feature.getName(), feature);
                }
            }
            return mapped;
        } catch (Exception e) {
            throw new RuntimeException("Physics interface '" + appmodeName + "' not compatible with the builder provier", e);
        }
    }

    private Map<String, AbstractPhysicsProp> getPropertyDescriptors(String appmodeName, BaseApplMode intAm) {
        try {
            Map<String, AbstractPhysicsProp> mapped = new LinkedHashMap<>();
            ApplModeID id = findApplModeID(appmodeName);
            if (id != null) {
                BaseApplMode propAm = (BaseApplMode) create(id).setApplModeID(id);
                BaseApplMode am = intAm != null ? intAm : propAm;
                propAm.setSDimType(SDimType.THREED);
                propAm.initSubApps(new ArrayList<>());
                propAm.initFields();
                SettingsBuilder settings = propAm.getApplModeFactory().createSettingsBuilder(intAm != null ? intAm : am);
                ArrayList<AbstractPhysicsProp> propFeatures = new ArrayList<>();
                // The settings builder appends properties to the list; a later property with a
                // repeated name replaces the earlier entry.
                settings.addModeSettings(propFeatures, intAm != null ? intAm : am);
                for (AbstractPhysicsProp propFeature : propFeatures) {
                    mapped.put(propFeature.getName(), propFeature);
                }
            }
            return mapped;
        } catch (Exception e) {
            throw new RuntimeException("Physics interface '" + appmodeName + "' not compatible with the builder provier", e);
        }
    }
}
