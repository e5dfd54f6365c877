// Stand-in for the host program's com.zentaria.model.internal.events.PostInitEventHook (the host is not part of this project).
package com.zentaria.model.internal.events;

/** A hook an entity keeps and the host runs once the entity is fully created. */
public interface PostInitEventHook {
    void doHook();
}
