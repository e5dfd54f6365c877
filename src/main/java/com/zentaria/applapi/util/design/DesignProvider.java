/*
 * Contract for a named design provider loaded as a plugin. Each operation takes a link type plus
 * an identifier or a container, so one provider can serve several link types. getNewInstance is
 * generic, so the caller chooses the type it receives.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.util.design.LnkConstrPropContainer.LINK_TYPE;
import com.zentaria.model.internal.PropFeature;

public interface DesignProvider {
    
    public String getProviderName();

    public String getProviderDescription();

    public String[] getIdentifiers(LINK_TYPE linkType);
    
    public String getDescription(LINK_TYPE linkType, String identifier);

    public LnkConstrPropContainer[] getLinkConstructorContainers(LINK_TYPE linkType, PropFeature parent, String identifier);

    public <T> T getNewInstance(LINK_TYPE linkType, PropFeature feature, BaseApplMode mode, LnkConstrPropContainer container);

    public String getConstructorDescription(LINK_TYPE linkType, String identifier);

    public DesignItemView getInputOutputContainer(LINK_TYPE linkType, PropFeature parent, String identifier, LnkConstrPropContainer container);
    
    
}
