/* Stand-in of the OpenCms host (stubs/): a file of the VFS folder with its contents. */
package org.opencms.file;

public class CmsFile {

    private final String m_rootPath;
    private final byte[] m_contents;

    CmsFile(String rootPath, byte[] contents) {
        m_rootPath = rootPath;
        m_contents = contents;
    }

    public String getRootPath() {
        return m_rootPath;
    }

    public String getName() {
        return m_rootPath.substring(m_rootPath.lastIndexOf('/') + 1);
    }

    public byte[] getContents() {
        return m_contents;
    }
}
