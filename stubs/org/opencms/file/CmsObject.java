/*
 * Stand-in of the OpenCms host (stubs/): reads the VFS from the folder "vfs.folder" of host.Settings.
 * A resource's properties lie in a properties file beside it: "page.html.properties" for "page.html",
 * "messages.properties" for the folder "messages". Those files are not resources themselves.
 */
package org.opencms.file;

import host.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class CmsObject {

    private final CmsRequestContext m_context = new CmsRequestContext();

    public CmsRequestContext getRequestContext() {
        return m_context;
    }

    public static File toRfs(String vfsPath) {
        return new File(Settings.get("vfs.folder"), vfsPath);
    }

    public List<CmsFile> getFilesInFolder(String resourcename) throws IOException {
        File[] files = toRfs(resourcename).listFiles();
        if (files == null) {
            throw new FileNotFoundException("no folder " + resourcename);
        }
        Arrays.sort(files);
        String folder = resourcename.endsWith("/") ? resourcename : resourcename + "/";
        List<CmsFile> result = new ArrayList<CmsFile>();
        for (File file : files) {
            if (file.isFile() && !file.getName().endsWith(".properties")) {
                result.add(readFile(folder + file.getName()));
            }
        }
        return result;
    }

    /**
     * Unlike OpenCms, where readFile checks the user's read permission and throws CmsException,
     * this stub reads the disk directly and a missing file gives an IOException.
     */
    public CmsFile readFile(String resourcename) throws IOException {
        return new CmsFile(resourcename, Files.readAllBytes(toRfs(resourcename).toPath()));
    }

    public CmsProperty readPropertyObject(String resourcePath, String property, boolean search) throws IOException {
        File resource = toRfs(resourcePath);
        File root = toRfs("/");
        while (resource != null && !resource.equals(root)) {
            File file = new File(resource.getPath() + ".properties");
            if (file.isFile()) {
                Properties properties = new Properties();
                try (InputStream in = new FileInputStream(file)) {
                    properties.load(in);
                }
                if (properties.getProperty(property) != null) {
                    return new CmsProperty(properties.getProperty(property));
                }
            }
            resource = search ? resource.getParentFile() : null;
        }
        return CmsProperty.getNullProperty();
    }
}
