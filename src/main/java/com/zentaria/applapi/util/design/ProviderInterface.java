/*
 * Contract an enum constant fulfils to build one kind of design instance: its constructor
 * containers, the instance itself, a constructor description and an input/output view. The nested
 * kinds fix the instance type for each provider family.
 */
package com.zentaria.applapi.util.design;

import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.model.internal.PropFeature;

public interface ProviderInterface<T> extends Identifiable {

    LnkConstrPropContainer[] getLinkConstructorContainers(PropFeature parent);

    T createInstance(PropFeature feature, LnkConstrPropContainer container, BaseApplMode mode);

    String getConstructorDescription();
    
    DesignItemView getInputOutputContainer(PropFeature parent, LnkConstrPropContainer container);

    interface ProviderKind<T> extends ProviderInterface<T> {}

    interface AvProviderKind extends ProviderKind<AbstractPhysicsProp> {}
    interface AiProviderKind extends ProviderKind<ApplFeatureBase> {}
}
