package com.zentaria.applapi.util.design;

import com.zentaria.model.design.Design;
import com.zentaria.model.internal.PropFeature;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.operations.IDesignOperation;
import com.zentaria.model.util.BuilderUtil;
import com.zentaria.systemutils.SystemUtil;
import com.zentaria.util.exceptions.FlException;
import com.zentaria.util.log.Logger;
import com.zentaria.util.methods.PluginUtil;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

/**
 * A base Provider for getting access to physics features saved in mphdev files
 * of a plugin.
 */
public abstract class AbstractDesignItemProvider implements DesignProvider {
    /**
     * Cached designs for reuse.
     */
    private Collection<Design> designs = null;
    
    /**
     * Cached feature maps for reuse.
     */
    @SuppressWarnings("unchecked")
    private Map<String, PropFeature>[] featureMaps = new Map[LnkConstrPropContainer.LINK_TYPE.values().length];

    /**
     * Load mphdev files from the plugin and return a collection of the loaded designs.
     * @return loaded designs.
     */
    @SuppressWarnings("deprecation")
    private Collection<Design> loadDesigns() {
        // In a Java application no designs are loaded.
        if (SystemUtil.isJavaApplication()) return new ArrayList<Design>();
        
        // Designs are loaded once and then reused. In a Java application the check above returns a
        // new empty list on every call and nothing is cached.
        if (designs == null) {
            designs = new ArrayList<Design>();
            
            // Load all designs from mphdev-files in the mphdev directory of the plugin.
            try {
                // Searches the plugin's mphdev directory recursively. OSGi findEntries returns
                // null when nothing matches, hence the null check in the loop.
                Enumeration<?> mphDevFiles = PluginUtil.getBundle(providerId()).findEntries("mphdev", "*.mphdev", true);
                while (mphDevFiles != null && mphDevFiles.hasMoreElements()) {
                    try {
                        URI uri = URI.createURI(((URL) mphDevFiles.nextElement()).toExternalForm());
                        // A file that fails with IOException is logged and skipped, so the
                        // remaining files still load. Any other exception ends the loading and is
                        // rethrown as FlException.
                        designs.add(BuilderUtil.loadDesign(uri, true, false));
                    } catch (IOException exc) {
                        Logger.log(exc);
                    }
                }
            } catch (Exception exc) {
                throw new FlException(exc);
            }
        }
        
        return designs;
    }
    
    /**
     * Return feature map with the design's name and its key.
     * 
     * @param linkType feature type.
     * @param designName the name of the design the feature map of which should be received.
     *        If null, this parameter will be omitted.
     * @return feature map for the given linkType, for the designName.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public Map<String, PropFeature> getBuilderFeatures(LnkConstrPropContainer.LINK_TYPE linkType,
            String designName)
    {
        // Only the unfiltered map (designName null) is cached, one slot per link type indexed by
        // ordinal. Filtered requests are rebuilt on every call.
        Map<String, PropFeature> featureMap = designName == null ? featureMaps[linkType.ordinal()] : null;
        if (featureMap == null) {
            featureMap = new LinkedHashMap<String, PropFeature>();
            for (Design design: loadDesigns()) {
                if (designName != null && !design.name().equals(designName)) {
                    continue;
                }
                
                // Switch feature type
                PropFeatureList features = null;
                // Only FEATURE, PROPERTY and INTERFACE provide feature lists. The other link types
                // leave features null and produce an empty map.
                switch (linkType) {
                    case FEATURE:
                        features = design.physicsFeature();
                        break;
                    case PROPERTY:
                        features = design.physicsProperty();
                        break;
                    case INTERFACE:
                        features = design.physicsInterface();
                        break;
                    case QUANTITY:
                        break;
                    case OVERRIDE:
                        break;
                    case MAKER:
                        break;
                    case MATERIAL:
                        break;
                        
                }
                
                if (features == null) {
                    continue;
                }
                
                // Only features whose operation is an IDesignOperation are added. On a duplicate
                // identifier the later feature replaces the earlier one but keeps the first
                // insertion position.
                for (PropFeature feature: (List<PropFeature>) (List) features.getActiveList()) {
                    if (feature.getOperation() instanceof IDesignOperation) {
                        featureMap.
                                put(((IDesignOperation) feature.getOperation()).getIdentifier(feature), feature);
                    }
                }
            }
        }
        
        if (designName == null) {
            // Cached even when empty, so later unfiltered calls skip the design scan.
            featureMaps[linkType.ordinal()] = featureMap;
        }
        return featureMap;
    }
    
    public String getProviderName() {
        return providerId();
    }
    
    /**
     * Return the plugin id of the plugin whose mphdev-files should be loaded.
     * @return plugin id.
     */
    protected abstract String providerId();
    
}
