/* Stand-in of the OpenCms host (stubs/): the life cycle the host calls on a module's action class. */
package org.opencms.module;

import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.db.CmsPublishList;
import org.opencms.file.CmsObject;
import org.opencms.report.I_CmsReport;

public abstract class A_CmsModuleAction {

    public void initialize(CmsObject adminCms, CmsConfigurationManager configurationManager, CmsModule module) {
    }

    public void moduleUninstall(CmsModule module) {
    }

    public void moduleUpdate(CmsModule module) {
    }

    public void publishProject(CmsObject cms, CmsPublishList publishList, int publishTag, I_CmsReport report) {
    }

    public void shutDown(CmsModule module) {
    }
}
