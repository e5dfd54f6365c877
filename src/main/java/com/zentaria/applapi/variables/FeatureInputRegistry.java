package com.zentaria.applapi.variables;

import com.zentaria.applapi.ApplFeatureBase;
import com.zentaria.applapi.AbstractPhysicsProp;
import com.zentaria.applapi.AbstractApplFeature;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.util.PhysicsUtil;
import com.zentaria.applapi.util.AbstractDim;
import com.zentaria.applapi.util.PhysicalQuantityInput;
import com.zentaria.model.applapi.FeatureInputEvent;
import com.zentaria.model.applapi.ISDim;
import com.zentaria.model.applapi.VariableInfo;
import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParamValue;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.IPhysicalQuantity;
import com.zentaria.model.internal.physics.PhysicalQuantityManager;
import com.zentaria.model.internal.physics.Physics;
import com.zentaria.model.internal.physics.PhysicsFeature;
import com.zentaria.model.internal.physics.PhysicsFeatureList;
import com.zentaria.model.internal.physics.PhysicsPackage;
import com.zentaria.model.internal.physics.PhysicsProp;
import com.zentaria.model.internal.physics.PhysicsPropList;
import com.zentaria.model.param.ParamSpec;
import com.zentaria.model.util.MultiphysicsUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Intended to keep track on all variable inputs, pre-defined and user supplied.
 */
public class FeatureInputRegistry {
    
    /**
     * Keyed by the text of a source component. A list holds several events for one text when their
     * scale dimensions differ.
     */
    private HashMap<String, List<FeatureInputEvent>> eventsByText = 
            new HashMap<String, List<FeatureInputEvent>>();
    /**
     * Keyed by quantity field name from addPending. Each value holds "variableName/featureName"
     * identifiers, which updatePendingFor splits on "/".
     */
    private HashMap<String, List<String>> used = 
            new HashMap<String, List<String>>();
    /**
     * Event ids are collected here and drained by flushPending. An id that is not also a key of
     * used is dropped there without effect.
     */
    private HashSet<String> changedKeys = new HashSet<String>();

    public FeatureInputRegistry() {
        // A new registry is never empty; it always holds the frequency event.
        addDefaultEvents();
    }

    /**
     * Adds some default input events (i.e. frequency).
     */
    protected void addDefaultEvents() {
        VariableInfo info = VariableInfo.xmesh(null).id(VariableDB.ApiVar.freq.id()).
                description(VariableDB.ApiVar.freq.descr());
        // Domain level -1 is below any non-negative level, so a later event for the same text with
        // such a level replaces this one in addEvent.
        addEvent(new FeatureInputEvent(new SymbolicTensor("root." + VariableDB.ApiVar.freq.name()), info, -1));
    }
    
    /**
     * Returns the keys (variable names) of registered feature inputs matching 
     * the given input and scope, ordered by descending domain level.
     * 
     * @param input the input to match.
     * @param scope the scope (physics name) to match.
     * @param cDomainLevel the domain levels of which at least one must be reached; 
     * if empty, all domain levels match.
     * @return the matching variable names. 
     */
    public List<String> findMatchingKeys(
            PhysicalQuantityInput input, String scope, int... cDomainLevel) {
        List<String> result = new ArrayList<String>();
        List<Integer> domainLevels = new ArrayList<Integer>();
        for (Map.Entry<String, List<FeatureInputEvent>> entry: eventsByText.entrySet()) {
            for (FeatureInputEvent event: entry.getValue()) {
                SymbolicTensor s = (SymbolicTensor) event.getSource();
                // The scope is matched by prefix, and global events match every scope.
                if (event.isGlobal() || scope.startsWith(event.getScope())) {
                    boolean dlMatched = cDomainLevel.length == 0;
                    // The loop stops at the first level that is reached. With no levels given,
                    // every event passes.
                    for (int i = 0; i < cDomainLevel.length && !dlMatched; i++) {
                        dlMatched = dlMatched || event.getDomainLevel() >= cDomainLevel[i];
                    }
                    if (!dlMatched) continue;
                    if (event.id().hasSameID(input.getQuantity()) && 
                            event.tagEquals(input.getDescription()) && 
                            Arrays.equals(s.getDims(), input.getSpec().getDims(1))) {
                        // Insertion sort by descending domain level. An equal level goes after the
                        // existing ones; for example, levels [3, 1] plus a new 2 gives [3, 2, 1].
                        int idx = -1;
                        do idx++;
                        while ((idx < domainLevels.size()) && 
                                event.getDomainLevel() <= domainLevels.get(idx));
                        domainLevels.add(idx, event.getDomainLevel());
                        result.add(idx, entry.getKey());
                        // Each key is added at most once, even when several of its events match.
                        break;
                    }
                }
            }            
        }
        return result;
    }

    /**
     * Find the best event (variable input) with the given name and given scale 
     * dimension.
     * 
     * @param variableName the name of the variable to find.
     * @param sDim the {@code ISDim} (scale dimension) to match.
     * @return the input (user supplied or default) best matching the given arguments.
     */
    public FeatureInputEvent findBestEvent(String variableName, ISDim sDim) {
        List<FeatureInputEvent> events = eventsByText.get(variableName);
        FeatureInputEvent bestParent = null;
        if (events == null) {
            return bestParent;
        }
        for (FeatureInputEvent cInputEvent : events) {
            // The first candidate is compared against a null best.
            if (cInputEvent.betterSDimMatch(bestParent, sDim)) {
                bestParent = cInputEvent;
            }
        }
        return bestParent;
    }

    /**
     * Adds a dependent variable to the list of variables that are to be polled 
     * for new information about its values. Only the first component whose text 
     * is not {@code "0"} is registered.
     * 
     * @param event a variableinfo event to add.
     */
    public void addEvent(FeatureInputEvent event) {
        SymbolicTensor s = (SymbolicTensor) event.getSource();
        boolean changed = false;
        // The event is registered under the first component whose text is not "0". If every
        // component is "0", nothing is stored and no id is marked.
        for (Expression2 curSvar: s.getComponents()) {
            String searchText = curSvar.assembleText();
            if (searchText.equals("0")) {
                continue;
            }
            List<FeatureInputEvent> events = eventsByText.get(searchText);
            if (events != null) {
                boolean addNewEvent = false;
                for (FeatureInputEvent oldEvent : events) {
                    // The new empty list replaces the map entry, but the loop keeps walking the
                    // old list. The remaining old events are still checked, and the new event goes
                    // into the fresh list.
                    if (oldEvent.getDomainLevel() < event.getDomainLevel()) {
                        // top level predefined variable in user variable: removing
                        // older variables.
                        eventsByText.put(searchText, new ArrayList<FeatureInputEvent>());
                        addNewEvent = true;
                    }
                    else if (!oldEvent.sDimMatches(event)) {
                        addNewEvent = true;
                    }
                }
                if (addNewEvent) {
                    eventsByText.get(searchText).add(event);
                    changed = true;
                }
                // The loop ends after the first non-zero component whether or not the event was
                // added.
                break;
            }
            else {
                List<FeatureInputEvent> newEvents = new ArrayList<FeatureInputEvent>();
                newEvents.add(event);
                eventsByText.put(searchText, newEvents);
                changed = true;
                break;
            }
        }
        if (changed) {
            // mark the id of the event as changed
            String id = event.id().toString();
            // Ids are recorded only when the event was stored.
            changedKeys.add(id);
        }
    }

    void removeInvalidEvents() {
        // Empty entries are collected and removed after the loop, because removing from the map
        // while iterating its entry set would throw.
        Set<String> toBeRemoved = new HashSet<String>();
        for (Map.Entry<String, List<FeatureInputEvent>> entry : eventsByText.entrySet()) {
            Iterator<FeatureInputEvent> iter = entry.getValue().iterator();
            while (iter.hasNext()) {
                FeatureInputEvent cInputEvent = iter.next();
                if (cInputEvent.getSDim() != null && cInputEvent.getSDim().isInvalid()) {
                    // Removing through the iterator avoids ConcurrentModificationException on the
                    // list.
                    iter.remove();
                    String id = cInputEvent.id().toString();
                    if (used.containsKey(id)) {
                        changedKeys.add(id);
                    }
                }
            }
            if (entry.getValue().isEmpty()) {
                toBeRemoved.add(entry.getKey());
            }
        }
        for (String key : toBeRemoved) {
            eventsByText.remove(key);
        }
    }
    
    /**
     * Remove the polling request for the given {@code AbstractDim}. 
     * 
     * @param key the key of the request.
     * @param sDim the scale dimension for the event to remove.
     */
    void removeEvent(String key, AbstractDim sDim) {
        List<FeatureInputEvent> cDomainLevel = eventsByText.get(key);
        if (cDomainLevel == null) {
            return;
        }
        FeatureInputEvent matchingEvent = null;
        for (FeatureInputEvent cInputEvent : cDomainLevel) {
            // Only the first event with a matching scale dimension is removed.
            if (cInputEvent.sDimMatches(sDim)) {
                matchingEvent = cInputEvent;
                break;
            }
        }
        if (matchingEvent != null) {
            cDomainLevel.remove(matchingEvent);
            if (cDomainLevel.isEmpty()) {
                // Empty lists are dropped, so later lookups of this key return null.
                eventsByText.remove(key);
            }
            String id = matchingEvent.id().toString();
            if (used.containsKey(id)) {
                changedKeys.add(id);
            }
        }
    }
    
    
    /**
     * Finds the features registered for {@code key} in the model and, if 
     * {@code firstTime} is set, updates their parameters. Registered features 
     * whose physics is not found are removed.
     * @param model the model to find the correct parameter containers in.
     * @param key the variable key to update.
     * @param updateChangedList not used.
     * @param firstTime {@code true} to update the parameters of the matched features.
     */
    private void updatePendingFor(Model model, String key,
                                  List<String> updateChangedList, boolean firstTime) {
        if (used.containsKey(key)) {
            List<String> toBeRemoved = new ArrayList<String>();
            List<String> usedForThisKey = used.get(key);
            for (String featureID: usedForThisKey) {
                // Identifiers need more than two parts: model, applmode, then a feature path. A
                // "." in the third position means a property container whose id follows; for
                // example, "m/a/f1/f2" reaches subfeature f2 of f1, and "m/a/./p" reaches property
                // p.
                String[] ids = featureID.split("/");
                boolean notYetMatched = true;
                if (model != null) {
                    for (Physics physics: model.physics()) {
                        if (ids.length > 2) {
                            if (physics.model().equals(ids[0]) && 
                                physics.getApplmodeID().equals(ids[1]) &&
                                physics.eGet(PhysicsPackage.Literals.
                                    PHYSICS__APP, true) != null) {
                                if (firstTime) {
                                    if (ids[2].equals(".") && ids.length > 3) {
                                        updateProps(key, physics.prop(), ids, 3);
                                    }
                                    else {
                                        updateFeatures(key, physics.feature(), ids, 2);
                                    }
                                }
                                // A match keeps the identifier even when firstTime is false.
                                // Unmatched identifiers, which is all of them when model is null,
                                // are removed below.
                                notYetMatched = false;
                            }
                        }
                    }
                }
                if (notYetMatched) {
                    toBeRemoved.add(featureID);
                }
            }
            // Removal happens after the loop because changing usedForThisKey during the for-each
            // would throw.
            for (String s: toBeRemoved) {
                usedForThisKey.remove(s);
            } 
            if (usedForThisKey.size() == 0) {
                used.remove(key);
            }
        }
    }

    private void updateFeatures(String key, PhysicsFeatureList pfl, 
            String[] ids, int n) {
        for (PhysicsFeature p : pfl) {
            if (p.getApplfeatureID().equals(ids[n])) {
                if (ids.length == n+1) {
                    updateParameters(key, p, (BaseApplMode) p.getApplmode().getApp(), 
                            (ApplFeatureBase) p.getApplfeature());
                } 
                else {
                    // Descends one identifier part per level. Every feature with the matching id
                    // at that level is visited.
                    updateFeatures(key, p.feature(), ids, n+1);
                }
            }
        }        
    }
    
    private void updateProps(String key, PhysicsPropList ppl, 
            String[] ids, int n) {
        for (PhysicsProp p : ppl) {
            // Properties are matched only one level deep; the container id must be the last part.
            if (p.getContainerID().equals(ids[n]) && ids.length == n+1) {
                updateParameters(key, p, (BaseApplMode) p.getApplmode().getApp(), 
                        (AbstractPhysicsProp) p.getProp());
            }
        }        
    }
    
    private void updateParameters(String key, ParameterContainer p, BaseApplMode appl, AbstractApplFeature f) {
        List<PhysicalQuantityInput> inputs = f.getFeaturesOfType(PhysicalQuantityInput.class, true);
        for (PhysicalQuantityInput pqi : inputs) {
            // Prefix match, so any input whose quantity field name starts the key is updated.
            if (pqi.getQuantity() != null && key.startsWith(pqi.getQuantity().fieldName())) {
                ParamValue value = p.getParamValue(pqi.sourceVarName());
                ParamSpec s = p.getSpec(pqi.sourceVarName());
                // Multiphysics events are muted while the value changes, and the previous state is
                // restored in finally even if the update throws.
                boolean m = appl.muteMultiphysicsEvents();
                try {
                    appl.muteMultiphysicsEvents(true);
                    value.updateValue(s);
                    String validInput = findValidValue(pqi, p, null);
                    // The value is set only when the valid choice differs from the current text.
                    if (validInput != null && !validInput.equals(value.getString())) {
                        value.set(validInput, s);
                    }
                }
                finally {
                    appl.muteMultiphysicsEvents(m);
                }
            }
        }
    }

    /**
     * Finds an entry in correct {@code PhysicalQuantity} corresponding to the 
     * {@code inputField}.
     * @param inputField the reference to the input field to find a value for.
     * @param container the parameter container to get parameters from.
     * @param cSelectedSdim the scale dimension to match.
     * @return the text-entry of the parameter, if any was found. {@code null} 
     * if not.
     */
    public String findValidValue(PhysicalQuantityInput inputField, 
            ParameterContainer container, AbstractDim cSelectedSdim) {
        String result = null;
        Physics physics = MultiphysicsUtil.getContainingPhysics((ModelEntity) container);
        if (physics != null && inputField.matches(physics, container)) {
            ParamSpec spec = container.getSpec(inputField.sourceVarName());
            FeatureInputEvent currentEvent = null;
            // Every valid choice is scanned, and a later qualifying choice overrides an earlier
            // one.
            for (String popupChoice : spec.getValidValues(container)) {
                FeatureInputEvent current = findBestEvent(popupChoice, (ISDim) cSelectedSdim);
                if ((matchesSynchronized(inputField.getMatchMode(), container, current, cSelectedSdim) ||
                        current != null && current.betterMatch(currentEvent, container, cSelectedSdim, inputField.getMatchMode()))) {
                    currentEvent = current;
                    result = popupChoice;
                }
            }
        }
        return result;
    }

    /**
     * {@code true} if it is possible to get a synchronized value that is a match from the provider event
     * 
     * @param match If not Synchronized immediately return false.
     * @param synced the container to synchronized
     * @param providerEvent the provider event that is Parameter
     * @param cSDim the sdim to match to
     */
    private boolean matchesSynchronized(FeatureInputEvent.Match match, ParameterContainer synced, 
            FeatureInputEvent providerEvent, ISDim cSDim) {
        // Only the Synchronized mode with a provider tag that is a quantity id can match.
        if (!match.equals(FeatureInputEvent.Match.Synchronized) || providerEvent == null || !PhysicalQuantityManager.isID(providerEvent.tag())) {
            return false;
        }
        final IPhysicalQuantity idOfProviderEvent = PhysicalQuantityManager.getID(providerEvent.tag());
        ModelEntity provider = providerEvent.getProvider();
        if (provider instanceof ParameterContainer) {
            ParameterContainer providerPC = (ParameterContainer) provider;
            // The provider's current value text is itself looked up as an event name. It matches
            // only if that event's provider is the synced container.
            String val = providerPC.getParamValue(PhysicsUtil.findParameterByQuantity(providerPC, idOfProviderEvent, new String[0]).sourceVarName()).getString();
            final FeatureInputEvent matched = findBestEvent(val, cSDim);
            if (matched != null && synced.equals(matched.getProvider())) {     
                return true;
            }
        }
        return false;
    }

    /**
     * Updates the pending entries and clears the set of changed keys.
     * 
     * @param model the model to find the parameter containers in.
     * @param all {@code true} to update all registered keys, {@code false} for the changed keys only.
     * @param firstTime {@code true} to update the parameters of the matched features.
     */
    void flushPending(Model model, boolean all, boolean firstTime) {
        ArrayList<String> updateChangedList = new ArrayList<String>();
        // Iterates over a copy, because updatePendingFor may remove keys from used.
        Collection<String> cDVs = new ArrayList<String>(all ? used.keySet() : changedKeys);
        for (String key : cDVs) {
            updatePendingFor(model, key, updateChangedList, firstTime);
        }
        changedKeys.clear();
    }
    
    
    /**
     * Adds an entry to the pending updates.
     * 
     * @param appl the applmode this event originates from. 
     * @param applFeature the feature whose name is appended to the entry.
     * @param input the {@code PhysicalQuantityInput} that triggered this call.
     * @param variableName the name of the variable to get updated.
     */
    public void addPending(BaseApplMode appl, AbstractApplFeature applFeature, PhysicalQuantityInput input, String
            variableName) {
        if (input.getQuantity() == null) {
            return;
        }
        String key = input.getQuantity().fieldName();
        List<String> pendingFeatureList = used.get(key);
        if (pendingFeatureList == null) {
            pendingFeatureList = new ArrayList<String>(3);
            used.put(key, pendingFeatureList);
        }
        String identifier = variableName + "/" + applFeature.getName();
        // Duplicates are not checked, so an identifier added twice is updated twice.
        pendingFeatureList.add(identifier);
    }

    /**
     * Returns the description associated with the given variable (for user 
     * interface purposes).
     * 
     * @param key the key of the variable.
     * @return an informative string about what this variable is or {@code null} 
     */
    public String getDescription(String key) {
        List<FeatureInputEvent> cDomainLevel = eventsByText.get(key);
        // Describes the key by its first registered event only.
        return cDomainLevel == null ? null: cDomainLevel.isEmpty() ? null: cDomainLevel.get(0).descr();
    }
    
    /**
     * Removes all registered events.
     */
    public void clearEvents() {
        // Ids are marked before clearing so that the next flushPending revisits the features that
        // used them.
        for (Collection<FeatureInputEvent> events : eventsByText.values()) {
            for (FeatureInputEvent event: events) {
                String id = event.id().toString();
                if (used.containsKey(id)) {
                    changedKeys.add(id);
                }
            }
        }
        eventsByText.clear();
    }
}
