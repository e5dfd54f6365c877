// Stand-in for the host program's com.zentaria.model.util.BuilderUtil (the host is not part of this project).
package com.zentaria.model.util;

import com.zentaria.model.design.Design;
import com.zentaria.model.internal.PropFeatureList;
import com.zentaria.model.operations.OperationType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.emf.common.util.URI;

public class BuilderUtil {

    /**
     * Loads the design stored at the URI, a text file: "name &lt;design name&gt;", then a line
     * "&lt;feature|property|interface&gt; &lt;tag&gt; &lt;operation id&gt; &lt;identifier&gt;" per node
     * (blank lines and lines starting with # left out).
     */
    public static Design loadDesign(URI uri, boolean resolve, boolean readOnly) throws IOException {
        String name = null;
        Map<String, PropFeatureList> lists = new LinkedHashMap<String, PropFeatureList>();
        for (String kind : new String[] {"feature", "property", "interface"})
            lists.put(kind, new PropFeatureList(null, null, OperationType.DESIGN));
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(new URL(uri.toString()).openStream(), StandardCharsets.UTF_8))) {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                String[] w = line.trim().split("\\s+");
                if (w[0].isEmpty() || w[0].startsWith("#"))
                    continue;
                if (w.length == 2 && w[0].equals("name"))
                    name = w[1];
                else if (w.length == 4 && lists.containsKey(w[0]))
                    lists.get(w[0]).create(w[1], w[2]).set("identifier", w[3]);
                else
                    throw new IOException("Bad line in " + uri + ": " + line);
            }
        }
        if (name == null)
            throw new IOException("No design in " + uri);
        return new Design(name, lists.get("feature"), lists.get("property"), lists.get("interface"));
    }
}
