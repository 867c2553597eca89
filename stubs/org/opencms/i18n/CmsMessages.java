/* Stand-in of the OpenCms host (stubs/): keys of a resource bundle; a missing key comes back marked. */
package org.opencms.i18n;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class CmsMessages {

    private final List<ResourceBundle> m_bundles;

    protected CmsMessages(List<ResourceBundle> bundles) {
        m_bundles = bundles;
    }

    public String key(String keyName) {
        for (ResourceBundle bundle : m_bundles) {
            try {
                return bundle.getString(keyName);
            } catch (MissingResourceException e) {
                // try the next bundle
            }
        }
        return "???" + keyName + "???";
    }
}
