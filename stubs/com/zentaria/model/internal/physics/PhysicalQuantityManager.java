// Stand-in for the host program's com.zentaria.model.internal.physics.PhysicalQuantityManager (the host is not part of this project).
package com.zentaria.model.internal.physics;

import com.zentaria.model.internal.MaterialModel;

import java.util.LinkedHashMap;
import java.util.Map;

/** Looks physical quantities up by field name; keeps the quantities usable as model inputs and material models. */
public class PhysicalQuantityManager {
    private static final Map<String, IPhysicalQuantity> quantities = new LinkedHashMap<String, IPhysicalQuantity>();
    private static final Map<String, MaterialModel> materialModels = new LinkedHashMap<String, MaterialModel>();
    private static final String[] MODEL_INPUTS = {PhysicalQuantityID.TEMPERATURE.fieldName(),
            PhysicalQuantityID.PRESSURE.fieldName()};

    static {
        for (PhysicalQuantityID id : PhysicalQuantityID.values()) {
            quantities.put(id.fieldName(), id);
        }
    }

    public static boolean isID(String fieldName) {
        return quantities.containsKey(fieldName);
    }

    public static IPhysicalQuantity getID(String fieldName) {
        return quantities.get(fieldName);
    }

    /** The field names of the quantities a physics interface may take as model inputs. */
    public static String[] getAllModelInputs() {
        return MODEL_INPUTS.clone();
    }

    /** The material model registered for a resource name, or null. */
    public static MaterialModel getApplMaterialModel(String name) {
        return materialModels.get(name);
    }
}
