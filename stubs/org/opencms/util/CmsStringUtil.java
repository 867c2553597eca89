/* Stand-in of the OpenCms host (stubs/): the string helper the module calls. */
package org.opencms.util;

public final class CmsStringUtil {

    private CmsStringUtil() {
    }

    public static boolean isNotEmpty(String value) {
        return value != null && value.length() != 0;
    }
}
