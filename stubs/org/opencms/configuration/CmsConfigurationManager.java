/* Stand-in of the OpenCms host (stubs/): only named in the module action's signature. */
package org.opencms.configuration;

public class CmsConfigurationManager {
}
