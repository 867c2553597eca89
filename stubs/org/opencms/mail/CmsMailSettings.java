/* Stand-in of the OpenCms host (stubs/): the one mail host of host.Settings. */
package org.opencms.mail;

public class CmsMailSettings {

    public CmsMailHost getDefaultMailHost() {
        return new CmsMailHost();
    }
}
