/*
 * Forwards each lifecycle callback of ApplModeListener to a list of child listeners, in list
 * order, so a group of listeners acts as one. Subclasses supply the initial children through
 * createChildren, which the constructor calls, and may add more later with addChildren.
 * getChildrenOfType searches the resulting tree, descending into nested composites.
 */
package com.zentaria.applapi.util;

import com.zentaria.applapi.ApplModeListener;
import com.zentaria.applapi.BaseApplMode;
import com.zentaria.applapi.ParamRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public abstract class CompositeBasis implements ApplModeListener {

	protected List<ApplModeListener> children = new ArrayList<ApplModeListener>();

	protected CompositeBasis() {
		// createChildren runs inside this superclass constructor, before subclass field
		// initializers, so implementations must not depend on the subclass's own instance fields.
		addChildren(createChildren());
	}

	protected final void addChildren(ApplModeListener... children) {
		for (final ApplModeListener child : children) {
			this.children.add(child);
		}
	}

	protected abstract ApplModeListener[] createChildren();

	public void onRemove(ParamRegistry scope, BaseApplMode applmode) {
		for (final ApplModeListener child : children) {
			child.onRemove(scope, applmode);
		}
	}

	public void onCreate(ParamRegistry scope, BaseApplMode applmode) {
		for (final ApplModeListener child : children) {
			child.onCreate(scope, applmode);
		}
	}

	public void onStop(ParamRegistry scope, BaseApplMode applmode) {
		for (final ApplModeListener child : children) {
			child.onStop(scope, applmode);
		}
	}

	public void onStart(ParamRegistry scope, BaseApplMode applmode) {
		for (final ApplModeListener child : children) {
			child.onStart(scope, applmode);
		}
	}

	public void onUpdate(ParamRegistry scope, BaseApplMode applmode) {
		for (final ApplModeListener child : children) {
			child.onUpdate(scope, applmode);
		}
	}

	/**
	 * @return
	 *         <p>
	 *         An iterable containing all the children (defined recursively)
	 *         which match the given Class
	 */
	public final <T extends ApplModeListener> Iterable<T> getChildrenOfType(
			Class<T> type, boolean includeSubtypes) {
		final Vector<T> ret = new Vector<T>();
		for (final ApplModeListener child : children) {
			// Nested composites are searched rather than matched themselves, unless the requested
			// type is exactly CompositeBasis; e.g. asking for ApplModeListener with subtypes
			// returns the leaves, never the composites holding them.
			if (!type.equals(CompositeBasis.class)
					&& child instanceof CompositeBasis) {
				for (final T t : ((CompositeBasis) child).getChildrenOfType(
						type, includeSubtypes)) {
					if (includeSubtypes ? type.isAssignableFrom(t.getClass())
							: t.getClass().equals(type)) {
						ret.add(t);
					}
				}
			} else {
				if (includeSubtypes ? type.isAssignableFrom(child.getClass())
						: child.getClass().equals(type)) {
					ret.add((T) child);
				}
			}
		}
		return ret;
	}
}
