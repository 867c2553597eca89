/* Stand-in of the OpenCms host (stubs/): system paths and mail settings from host.Settings. */
package org.opencms.main;

import host.Settings;

import java.io.File;

import org.opencms.mail.CmsMailSettings;

public class CmsSystemInfo {

    public String getConfigurationFileRfsPath() {
        return new File(Settings.get("config.folder"), "opencms.properties").getAbsolutePath();
    }

    public String getServletPath() {
        return Settings.get("servlet.path");
    }

    public CmsMailSettings getMailSettings() {
        return new CmsMailSettings();
    }
}
