/* Stand-in of the OpenCms host (stubs/): the modules of the manifest.xml at the top of the VFS folder, read on each call. */
package org.opencms.module;

import host.Settings;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CmsModuleManager {

    private final Map<String, CmsModule> m_modules = new LinkedHashMap<String, CmsModule>();

    public CmsModuleManager() {
        File manifest = new File(Settings.get("vfs.folder"), "manifest.xml");
        try {
            NodeList modules = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest).getElementsByTagName("module");
            for (int i = 0; i < modules.getLength(); i++) {
                Element module = (Element)modules.item(i);
                Map<String, String> parameters = new LinkedHashMap<String, String>();
                NodeList params = module.getElementsByTagName("param");
                for (int j = 0; j < params.getLength(); j++) {
                    Element param = (Element)params.item(j);
                    parameters.put(param.getAttribute("name"), param.getTextContent());
                }
                String name = text(module, "name");
                m_modules.put(name, new CmsModule(text(module, "class"), parameters));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + manifest, e);
        }
    }

    /**
     * A module without a class element makes the whole manifest fail here, while OpenCms allows a
     * module with no action class.
     */
    private static String text(Element parent, String tag) {
        return parent.getElementsByTagName(tag).item(0).getTextContent().trim();
    }

    public CmsModule getModule(String name) {
        return m_modules.get(name);
    }

    public Set<String> getModuleNames() {
        return m_modules.keySet();
    }
}
