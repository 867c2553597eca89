/* Stand-in of the OpenCms host (stubs/): the workplace messages of a locale. */
package org.opencms.workplace;

import java.util.Locale;

public class CmsWorkplaceManager {

    public CmsWorkplaceMessages getMessages(Locale locale) {
        return new CmsWorkplaceMessages(locale);
    }
}
