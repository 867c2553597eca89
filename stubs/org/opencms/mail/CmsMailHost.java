/* Stand-in of the OpenCms host (stubs/): the SMTP host of host.Settings. */
package org.opencms.mail;

import host.Settings;

public class CmsMailHost {

    public String getHostname() {
        return Settings.get("smtp.host");
    }
}
