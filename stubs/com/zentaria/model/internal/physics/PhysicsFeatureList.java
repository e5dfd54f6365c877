// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicsFeatureList (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.selections.ISelectionFilter.DomainStatusInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * The features of a physics node (or the sub-features of a feature). {@code create(tag, id)} makes a feature bound
 * to the interface's feature {@code id} and registers its event handlers. It also keeps the selection-filter results while a filter computation runs.
 */
public class PhysicsFeatureList extends ModelEntityList<PhysicsFeature> {
    private final Map<String, Integer> cacheUsers = new HashMap<String, Integer>();
    private final Map<String, DomainStatusInfo> filterCache = new HashMap<String, DomainStatusInfo>();

    public PhysicsFeatureList(Model model, PrimitiveModelEntity owner) {
        super(model, owner, "feature", null);
        setFactory((list, tag, args) -> new PhysicsFeature(model, tag, args.length > 0 ? args[0] : tag, (PhysicsFeatureList) list));
    }

    /** Makes the feature and, as the host does for each node it creates, registers the feature's event handlers. */
    @Override
    public PhysicsFeature create(String tag, String... args) {
        PhysicsFeature feature = super.create(tag, args);
        Physics physics = getPhysics();
        feature.getApplfeature().addEventHandlers(model.getModelEventManager(), physics, feature, physics.getApp());
        return feature;
    }

    /** The physics node the list belongs to (directly or through parent features). */
    public Physics getPhysics() {
        PrimitiveModelEntity c = container;
        while (c != null && !(c instanceof Physics)) {
            c = c.getContainer() != null ? c.getContainer().getContainer() : null;
        }
        return (Physics) c;
    }

    public void initializeSelectionFilterCache(String filterTag) {
        Integer n = cacheUsers.get(filterTag);
        cacheUsers.put(filterTag, n == null ? 1 : n + 1);
    }

    public DomainStatusInfo getFilteredDomains(String filterTag) {
        return filterCache.get(filterTag);
    }

    public void cacheFilteredDomains(String filterTag, DomainStatusInfo info) {
        if (cacheUsers.containsKey(filterTag)) {
            filterCache.put(filterTag, info);
        }
    }

    public void clearSelectionFilterCache(String filterTag) {
        Integer n = cacheUsers.get(filterTag);
        if (n == null || n <= 1) {
            cacheUsers.remove(filterTag);
            filterCache.remove(filterTag);
        } else {
            cacheUsers.put(filterTag, n - 1);
        }
    }
}
