/* Stand-in of the OpenCms host (stubs/): the "<module>.workplace" bundles of the installed modules. */
package org.opencms.workplace;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.opencms.i18n.CmsMessages;
import org.opencms.module.CmsModuleManager;

public class CmsWorkplaceMessages extends CmsMessages {

    public CmsWorkplaceMessages(Locale locale) {
        super(bundles(locale));
    }

    private static List<ResourceBundle> bundles(Locale locale) {
        List<ResourceBundle> result = new ArrayList<ResourceBundle>();
        for (String module : new CmsModuleManager().getModuleNames()) {
            result.add(ResourceBundle.getBundle(module + ".workplace", locale));
        }
        return result;
    }
}
