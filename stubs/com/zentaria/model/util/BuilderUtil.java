// Stand-in for the host program's com.zentaria.model.util.BuilderUtil (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.model.design.Design;

import java.io.IOException;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;

public class BuilderUtil {

    /** Loads the design stored at the URI through the registered resource factories. */
    public static Design loadDesign(URI uri, boolean resolve, boolean readOnly) throws IOException {
        Resource resource = new ResourceSetImpl().createResource(uri);
        if (resource == null)
            throw new IOException("No resource factory for " + uri);
        resource.load(null);
        for (EObject content : resource.getContents()) {
            if (content instanceof Design)
                return (Design) content;
        }
        throw new IOException("No design in " + uri);
    }
}
