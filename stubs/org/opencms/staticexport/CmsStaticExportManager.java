/* Stand-in of the OpenCms host (stubs/): no static export; links of the site start at "/" or at the servlet path. */
package org.opencms.staticexport;

import host.Settings;

public class CmsStaticExportManager {

    public String getRfsPrefix(String vfsName) {
        return "";
    }

    public String getVfsPrefix() {
        return Settings.get("servlet.path");
    }
}
