// Stand-in for the host program's com.zentaria.model.operations.OperationManager (the host is not part of this project).
package com.zentaria.model.operations;

import java.util.ArrayList;
import java.util.List;

/** Keeps the registered operation providers and creates operations through them. */
public class OperationManager {
    private static final List<IOperationProvider> providers = new ArrayList<IOperationProvider>();

    public static void register(IOperationProvider provider) {
        if (!providers.contains(provider))
            providers.add(provider);
    }

    /** The operation of the given type and tag from the first provider that makes one, or null. */
    public static IOperation create(OperationType type, String tag) {
        for (IOperationProvider provider : providers) {
            IOperation op = provider.create(type, tag);
            if (op != null)
                return op;
        }
        return null;
    }
}
