/* Stand-in of the OpenCms host (stubs/): a property value; a property not found is the null property. */
package org.opencms.file;

public class CmsProperty {

    private static final CmsProperty NULL_PROPERTY = new CmsProperty(null);

    private final String m_value;

    CmsProperty(String value) {
        m_value = value;
    }

    public static CmsProperty getNullProperty() {
        return NULL_PROPERTY;
    }

    public String getValue() {
        return m_value;
    }
}
