/* Stand-in of the OpenCms host (stubs/): there is one pool, the database of host.Settings. */
package org.opencms.db;

public final class CmsDbPool {

    private CmsDbPool() {
    }

    public static String getDefaultDbPoolName() {
        return "default";
    }
}
