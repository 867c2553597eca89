/*
 * Lists the pages in the module's message folder and fetches a page's rendered content over HTTP,
 * choosing the character encoding from the response or from the page's properties. Repository
 * reads go through one guest-user CmsObject held in a static field and created on first use by
 * findAll or getPageEncoding; the CmsObject passed in by callers is not used for them.
 * getPageContent reads the page through the local address and port of the current request, while
 * getFullPagePath builds an external http address from the server name.
 */
package com.evtavan.opencms.modules.subscription.om;

import com.evtavan.opencms.modules.subscription.ModuleHome;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.opencms.file.CmsFile;
import org.opencms.file.CmsObject;
import org.opencms.file.CmsProperty;
import org.opencms.main.OpenCms;

public class Pages {
    public static String DEFAULT_ENCODING = ModuleHome.getDefaultEncoding();
    private static CmsObject onlineCms = null;

    /**
     * Skips files with empty content and names each page by its Title property, read with parent
     * search enabled, or by the file name when that title is blank.
     */
    public static List findAll(CmsObject cms) throws Exception {
        List result = new ArrayList();
        if(onlineCms == null) {
            ModuleHome.debug("create online cms");
            onlineCms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
        }
        List cmsFiles = onlineCms.getFilesInFolder(ModuleHome.getMessageFolderName());
        for (Iterator i=cmsFiles.iterator(); i.hasNext();) {
            CmsFile file = (CmsFile)i.next();
            byte[] content = onlineCms.readFile(file.getRootPath()).getContents();
            if(content.length > 0) {
                String title = onlineCms.readPropertyObject(file.getRootPath(), "Title", true).getValue();
                if(!TextUtils.isBlank(title)) {
                    result.add(new PageImpl(title, file.getRootPath()));
                } else {
                    // если не установлен заголовок в свойствах файла в системе Opencms то
                    // используем имя файла
                    result.add(new PageImpl(file.getName(), file.getRootPath()));
                }
            }
        }
        return result;
    }

    public static String getPageContent(CmsObject cms, HttpServletRequest request, String pagePath) throws Exception {
        URL url = getLocalPageUrl(request, pagePath);
        HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();

        //
        // -- Попытка определить кодировку чтобы правильно считывать символы
        //
        String contentType = null;
        // A failure reading the header is printed, and the encoding then comes from the page
        // properties alone.
        try {
            contentType = urlConnection.getHeaderField("content-type");
        } catch(Throwable e) {
            System.out.print(e.getMessage());
        }
        String contentEnc = getPageEncoding(cms, pagePath);
        // A charset in the header wins over the property: for text/html; charset=UTF-8 the
        // encoding becomes UTF-8, taking everything after charset=.
        if(contentType != null && contentType.indexOf("charset=") != -1) {
            contentEnc = contentType.substring(contentType.indexOf("charset=") + "charset=".length());
        }
        ModuleHome.debug("message encoding: " + contentEnc);
        //
        // -- получение содержимого страницы
        //
        Reader reader;
        // If the reader cannot be created with the header charset, the input stream is taken again
        // and decoded with the property encoding.
        try {
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), contentEnc));
        } catch(Exception e) {
            reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream(), getPageEncoding(cms, pagePath)));
        }
        StringBuffer buff = new StringBuffer();
        try {
            // Reads one char at a time until end of stream; the reader is closed even when reading
            // fails.
            for(int ord=0; (ord=reader.read()) != -1; ) {
                buff.append((char)ord);
            }
        } finally {
            reader.close();
        }

        return buff.toString();
    }

    public static String getPageEncoding(CmsObject cms, String pagePath) throws Exception {
        if(onlineCms == null) {
            ModuleHome.debug("create online cms");
            onlineCms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
        }
        // определяем кодировку согласно свойствам ресурса
        CmsProperty prop = onlineCms.readPropertyObject(pagePath, "encoding", false);
        String propertyValue = null;
        if(prop != null && !prop.equals(CmsProperty.getNullProperty())) {
            propertyValue = prop.getValue();
        }
        return propertyValue != null ? propertyValue : DEFAULT_ENCODING;
    }

    public static String getFullPagePath(CmsObject cms, HttpServletRequest request, String pagePath) throws Exception {
        // определяем полный путь к странице, принудительно используем протокол http

        String result;

        result = "http://";
        result += request.getServerName();
        // The port is added only when it is not 80, so port 8080 yields :8080 after the server
        // name while 80 yields nothing.
        if(request.getServerPort() != 80) {
            result += ":" + request.getServerPort();
        }
        result += request.getContextPath();
        result += request.getServletPath();
        result += pagePath;
        return result;
    }

    private static URL getLocalPageUrl(HttpServletRequest request, String pagePath) throws Exception {
        // страница запрашивается через локальный адрес и порт, на которых был принят запрос
        String file = request.getContextPath() + request.getServletPath() + pagePath;
        // Uses the address and port that received the request rather than the server name, so the
        // page is fetched from this same server.
        return new URL("http", request.getLocalAddr(), request.getLocalPort(), file);
    }

    private static class PageImpl implements Page {
        private String pageName;
        private String pagePath;
        private PageImpl(String pageName, String pagePath) {
            this.pageName = pageName;
            this.pagePath = pagePath;
        }
        public String getPagePath() {
            return pagePath;
        }
        public String getPageName() {
            return pageName;
        }
        public String getName() {
            return getPageName();
        }
    }
}
