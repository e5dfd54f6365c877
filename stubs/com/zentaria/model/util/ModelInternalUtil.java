// Stand-in for the host program's com.zentaria.model.util.ModelInternalUtil (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.model.internal.Model;
import com.zentaria.model.internal.ModelEntity;
import com.zentaria.model.internal.ModelEntityList;
import com.zentaria.model.internal.PrimitiveModelEntity;
import com.zentaria.model.internal.physics.Physics;

import java.util.ArrayList;
import java.util.List;

public class ModelInternalUtil {

    /** True if item is container itself or lies (through its containers) inside container. */
    public static boolean containedBy(PrimitiveModelEntity container, PrimitiveModelEntity item) {
        for (PrimitiveModelEntity e = item; e != null; e = e.getContainer()) {
            if (e == container)
                return true;
        }
        return false;
    }

    /**
     * Removes the solver entities (shapes, fields, constraints, weak forms, elements, ...) derived from the entity or from
     * anything inside it; for a physics interface also the integration rules (the model's, shared by the interfaces: the
     * builder makes those it needs again).
     */
    public static void removeLabeledItems(Model model, ModelEntity entity) {
        for (ModelEntityList<?> list : new ModelEntityList<?>[] { model.shape(), model.field(), model.constr(), model.coeff(),
                model.weak(), model.elem(), model.cpl(), model.ode(), model.init(), model.variable(), model.intRule() }) {
            List<String> tags = new ArrayList<String>();
            for (PrimitiveModelEntity item : list) {
                ModelEntity source = item instanceof ModelEntity ? ((ModelEntity) item).getDerivedFrom() : null;
                if (source != null && (containedBy(entity, source) || list == model.intRule() && entity instanceof Physics))
                    tags.add(item.tag());
            }
            for (String tag : tags)
                list.remove(tag);
        }
    }
}
