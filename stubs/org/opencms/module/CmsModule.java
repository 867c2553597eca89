/* Stand-in of the OpenCms host (stubs/): a module as its manifest describes it. */
package org.opencms.module;

import java.util.Map;

public class CmsModule {

    private final String m_actionClass;
    private final Map<String, String> m_parameters;

    CmsModule(String actionClass, Map<String, String> parameters) {
        m_actionClass = actionClass;
        m_parameters = parameters;
    }

    public String getActionClass() {
        return m_actionClass;
    }

    public String getParameter(String key, String defaultValue) {
        String value = m_parameters.get(key);
        return value != null ? value : defaultValue;
    }
}
