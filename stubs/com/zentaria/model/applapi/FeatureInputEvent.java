// Stand-in for the host program's com.zentaria.model.applapi.FeatureInputEvent (the host is not part of this project).
package com.zentaria.model.applapi;

import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ParameterContainer;
import com.zentaria.model.internal.physics.IPhysicalQuantity;

/**
 * A variable announced as a possible input for features: its source (the variable), the variable
 * info (quantity, description, provider, tag), the domain level it is defined on and its frame.
 */
public class FeatureInputEvent {

    /** How a feature input is matched against announced variables. */
    public enum Match {
        Disable, PhysicsMatch, ModelInputMatch, Synchronized
        , AlwaysMatch
    }

    private final Object source;
    private final VariableInfo info;
    private final int domainLevel;
    private final ISDim sDim;

    public FeatureInputEvent(Object source, VariableInfo info, int domainLevel) {
        this(source, info, domainLevel, null);
    }

    public FeatureInputEvent(Object source, VariableInfo info, int domainLevel, ISDim sDim) {
        this.source = source;
        this.info = info;
        this.domainLevel = domainLevel;
        this.sDim = sDim;
    }

    public Object getSource() {
        return source;
    }

    public IPhysicalQuantity id() {
        return info.id();
    }

    public String descr() {
        return info.description();
    }

    /** The tag the variable was announced with, or the quantity it stands for. */
    public String tag() {
        return info.announceTag() != null ? info.announceTag() : String.valueOf(info.id());
    }

    /** Whether the variable was announced with the given tag; untagged variables match any. */
    public boolean tagEquals(String tag) {
        return info.announceTag() == null || info.announceTag().equals(tag);
    }

    public ModelEntity getProvider() {
        return info.getProvider();
    }

    /** Whether the variable is defined outside of any physics (e.g. the solver's frequency). */
    public boolean isGlobal() {
        return info.getProvider() == null;
    }

    /** The scope (e.g. {@code comp1.ht.}) of the entity providing the variable. */
    public String getScope() {
        return isGlobal() ? "" : info.getProvider().shortScopeDot();
    }

    public int getDomainLevel() {
        return domainLevel;
    }

    public ISDim getSDim() {
        return sDim;
    }

    /** Whether this variable is defined in the given frame; scalars match any frame. */
    public boolean sDimMatches(ISDim other) {
        return sDim == null || other == null || sDim.equals(other);
    }

    public boolean sDimMatches(FeatureInputEvent other) {
        return sDimMatches(other.sDim);
    }

    /**
     * Whether this event matches the frame better than the given best one so far: any event beats none,
     * a matching frame beats a non-matching one, and among equal matches the higher domain level wins.
     */
    public boolean betterSDimMatch(FeatureInputEvent best, ISDim other) {
        if (best == null) {
            return true;
        }
        boolean thisMatches = sDimMatches(other);
        boolean bestMatches = best.sDimMatches(other);
        if (thisMatches != bestMatches) {
            return thisMatches;
        }
        return domainLevel > best.domainLevel;
    }

    /** Whether this event is a better input than the current one for the container, under the given match mode. */
    public boolean betterMatch(FeatureInputEvent current, ParameterContainer container, ISDim other, Match match) {
        if (match == Match.Disable || !sDimMatches(other)) {
            return false;
        }
        return current == null || betterSDimMatch(current, other);
    }
}
