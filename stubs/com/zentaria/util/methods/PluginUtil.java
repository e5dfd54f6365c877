// Stand-in for the host program's com.zentaria.util.methods.PluginUtil (the host is not part of this project).
package com.zentaria.util.methods;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Array;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.ServiceLoader;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Plug-in services for a Java application run outside the host: extensions are the
 * implementations registered with {@link ServiceLoader}, and a plug-in's entries are read
 * from the class path.
 */
public class PluginUtil {

    /**
     * The implementations of type registered for the extension point, in an array of that type.
     * Outside the host these are the ones listed in META-INF/services of the class path.
     */
    public static Object[] loadExtensions(String extensionPointId, Class<?> type) {
        List<Object> found = new ArrayList<Object>();
        for (Object o : ServiceLoader.load(type)) {
            found.add(o);
        }
        return found.toArray((Object[]) Array.newInstance(type, found.size()));
    }

    /** The plug-in of the given id; its entries are those of the class path. */
    public static Bundle getBundle(String id) {
        return new Bundle();
    }

    /** A plug-in whose files are read from the class path. */
    public static class Bundle {

        /**
         * The entries under path whose file name matches filePattern (a glob such as "*.mphdev"),
         * also in subfolders when recurse is set; null when there are none.
         */
        public Enumeration<URL> findEntries(String path, String filePattern, boolean recurse) throws IOException {
            PathMatcher matcher = FileSystems.getDefault().getPathMatcher("glob:" + filePattern);
            String dir = path.replaceAll("^/+", "").replaceAll("/+$", "");
            List<URL> ret = new ArrayList<URL>();
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            if (loader == null) {
                loader = PluginUtil.class.getClassLoader();
            }
            for (URL root : Collections.list(loader.getResources(dir))) {
                if ("file".equals(root.getProtocol())) {
                    try {
                        collectFiles(new File(root.toURI()), matcher, recurse, ret);
                    } catch (java.net.URISyntaxException e) {
                        throw new IOException(e);
                    }
                } else {
                    URLConnection con = root.openConnection();
                    if (con instanceof JarURLConnection) {
                        collectJarEntries(((JarURLConnection) con).getJarFile(), dir + "/", matcher, recurse, ret,
                                root.toExternalForm().substring(0, root.toExternalForm().indexOf("!/") + 2));
                    }
                }
            }
            return ret.isEmpty() ? null : Collections.enumeration(ret);
        }

        private static void collectFiles(File dir, PathMatcher matcher, boolean recurse, List<URL> ret) throws IOException {
            File[] files = dir.listFiles();
            if (files == null) {
                return;
            }
            java.util.Arrays.sort(files);
            for (File f : files) {
                if (f.isDirectory()) {
                    if (recurse) {
                        collectFiles(f, matcher, recurse, ret);
                    }
                } else if (matcher.matches(Paths.get(f.getName()))) {
                    ret.add(f.toURI().toURL());
                }
            }
        }

        private static void collectJarEntries(JarFile jar, String dir, PathMatcher matcher, boolean recurse,
                List<URL> ret, String jarBase) throws IOException {
            for (JarEntry e : Collections.list(jar.entries())) {
                String name = e.getName();
                if (e.isDirectory() || !name.startsWith(dir)) {
                    continue;
                }
                String rest = name.substring(dir.length());
                if (!recurse && rest.contains("/")) {
                    continue;
                }
                if (matcher.matches(Paths.get(rest.substring(rest.lastIndexOf('/') + 1)))) {
                    ret.add(new URL(jarBase + name));
                }
            }
        }
    }
}
