// Stand-in for the host program's com.zentaria.model.internal.PhysicsList (the host is not part of this project).
package com.zentaria.model.internal;

import com.zentaria.applapi.util.VariableUtils;
import com.zentaria.applapi.variables.VariableManager;
import com.zentaria.model.applapi.IApplMode;
import com.zentaria.model.applapi.IVariableData;
import com.zentaria.model.internal.physics.Physics;

/** The physics nodes of a model; it also holds the model's variable registry. */
public class PhysicsList extends ModelEntityList<Physics> {
    private VariableManager varData;

    /** Members made by create(tag, applModeID, geomTag). */
    public PhysicsList(Model model) {
        super(model, model, "physics", (list, tag, args) -> new Physics(model, tag, args.length > 0 ? args[0] : null,
                args.length > 1 ? args[1] : null));
    }

    /** A physics node bound to an interface object (the host then calls the interface's initialize). */
    public Physics create(String tag, IApplMode app, String geomTag) {
        String id = app.getApplModeID() != null ? app.getApplModeID().getID() : null;
        Physics physics = create(tag, id, geomTag);
        physics.setApp(app);
        return physics;
    }

    /** The model's variable registry (one per model), set up with the model's definitions when first asked for. */
    public IVariableData getVarData() {
        if (varData == null) {
            varData = new VariableManager();
            VariableUtils.addDefinitionVariables(varData, model);
        }
        return varData;
    }
}
