/* Stand-in of the OpenCms host (stubs/): the entry points the module calls, backed by host.Settings. */
package org.opencms.main;

import org.opencms.db.CmsDefaultUsers;
import org.opencms.db.CmsSqlManager;
import org.opencms.file.CmsObject;
import org.opencms.module.CmsModuleManager;
import org.opencms.staticexport.CmsStaticExportManager;
import org.opencms.workplace.CmsWorkplaceManager;

public final class OpenCms {

    private OpenCms() {
    }

    public static CmsSqlManager getSqlManager() {
        return new CmsSqlManager();
    }

    public static CmsModuleManager getModuleManager() {
        return new CmsModuleManager();
    }

    public static CmsSystemInfo getSystemInfo() {
        return new CmsSystemInfo();
    }

    public static CmsWorkplaceManager getWorkplaceManager() {
        return new CmsWorkplaceManager();
    }

    public static CmsDefaultUsers getDefaultUsers() {
        return new CmsDefaultUsers();
    }

    public static CmsStaticExportManager getStaticExportManager() {
        return new CmsStaticExportManager();
    }

    /** Every user reads the same VFS folder here; there are no permissions. */
    public static CmsObject initCmsObject(String user) {
        return new CmsObject();
    }
}
