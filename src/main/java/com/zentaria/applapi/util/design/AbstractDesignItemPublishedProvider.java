/*
 * Routes every design-item query through a helper chosen per link type by the subclass's
 * getProviderHelper and forwards the call to it. Most queries return null or an empty array when
 * no helper exists or the identifier is "none"; getNewInstance tests the container's kind against
 * "none" instead.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.internal.PropFeature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A base Provider that delegates design items to a helper per link type.
 */
public abstract class AbstractDesignItemPublishedProvider extends AbstractDesignItemProvider {
  /**
   * Returns an object capable to provide design components of the given linkType.
   * 
   * @param linkType linker type of the design component.
   * @return design component provider, or null if there is none.
   */
  protected abstract DesignItemProvider getProviderHelper(LnkConstrPropContainer.LINK_TYPE linkType);
  
  public String getDescription(LnkConstrPropContainer.LINK_TYPE linkType, String identifier) {
      DesignItemProvider helper = getProviderHelper(linkType);
      // A null helper or the identifier "none" gives null; any other identifier, null included, is
      // passed to the helper.
      return helper == null || "none".equals(identifier) ? null : helper.getDescription(identifier);
  }
  
  public String[] getIdentifiers(LnkConstrPropContainer.LINK_TYPE linkType) {
      DesignItemProvider helper = getProviderHelper(linkType);
      // Returns an empty array rather than null when there is no helper, so callers can loop over
      // the result directly.
      return helper == null ? new String[] {} : helper.getNames();
  }
  
  public LnkConstrPropContainer[] getLinkConstructorContainers(LnkConstrPropContainer.LINK_TYPE linkType, PropFeature fea,
          String identifier)
    {
      DesignItemProvider helper = getProviderHelper(linkType);
      // The "none" identifier and a missing helper both yield an empty array.
      if (helper == null || "none".equals(identifier)) {
          return new LnkConstrPropContainer[] {};
      } else if (identifier == null) {
          // Merge all containers of all packages.
          Collection<LnkConstrPropContainer> allCont = new ArrayList<LnkConstrPropContainer>();
          // A null identifier means all packages: the containers of each name the helper lists are
          // concatenated in that order.
          for (String packName: helper.getNames())
              allCont.addAll(Arrays.asList(helper.getLinkConstructorContainers(fea, packName)));
          return allCont.toArray(new LnkConstrPropContainer[allCont.size()]);
      } else {
          return helper.getLinkConstructorContainers(fea, identifier);
      }
  }
  
  @SuppressWarnings("unchecked")
  public <T> T getNewInstance(LnkConstrPropContainer.LINK_TYPE linkType, PropFeature feature,
          BaseApplMode applMode, LnkConstrPropContainer container)
  {
      DesignItemProvider helper = getProviderHelper(linkType);
      // Here "none" is tested on the container's kind, not on an identifier, so container must be
      // non-null whenever a helper exists. The cast to T is unchecked, so the caller's expected
      // type must match what the helper creates.
      return helper == null || "none".equals(container.getContainerKind()) ?
              null : (T) helper.createInstance(feature, container, applMode);
  }
  
  public String getConstructorDescription(LnkConstrPropContainer.LINK_TYPE linkType, String identifier) {
      DesignItemProvider helper = getProviderHelper(linkType);
      // Same null-helper and "none" rule as getDescription.
      return helper == null || "none".equals(identifier) ? null : helper.getConstructorDescription(identifier);
  }
  
  public DesignItemView getInputOutputContainer(LnkConstrPropContainer.LINK_TYPE linkType,
            PropFeature feature, String identifier, LnkConstrPropContainer containerName)
    {
      DesignItemProvider helper = getProviderHelper(linkType);
      // The container is passed through unchanged to the helper together with the feature and
      // identifier.
      return helper == null || "none".equals(identifier) ? null :
              helper.getInputOutputContainer(feature, identifier, containerName);
  }
}
