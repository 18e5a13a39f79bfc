/*
 * Reads a resource id by reflection from a package's nested R class, for names known only at run
 * time.
 */
package com.garlavo.android.common.util;

/**
 * Finds resource ids by name in a package's R class.
 */
public final class ResourceUtil {

    private ResourceUtil() {
    }

    /**
     * @param packageName the package of the R class.
     * @param type        the resource type, such as "id", "layout" or "string".
     * @param name        the resource name.
     * @return the id, or -1 when there is none.
     */
    public static int getResourceIdByName(String packageName, String type, String name) {
        try {
            // Example: package "a.b", type "layout" and name "main" read the static int
            // a.b.R$layout.main; a missing class or field gives -1.
            return Class.forName(packageName + ".R$" + type).getField(name).getInt(null);
        } catch (Exception e) {
            return -1;
        }
    }
}
