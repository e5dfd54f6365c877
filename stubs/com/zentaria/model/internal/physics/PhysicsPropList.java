// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicsPropList (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntityList;

/** The property nodes of a physics node; each is tagged by the name of the interface's property it is bound to. */
public class PhysicsPropList extends ModelEntityList<PhysicsProp> {

    public PhysicsPropList(Model model, Physics physics) {
        super(model, physics, "prop", (list, tag, args) -> new PhysicsProp(model, tag, physics, args.length > 0 ? args[0] : tag));
    }
}
