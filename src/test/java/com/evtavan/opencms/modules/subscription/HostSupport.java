/*
 * Shared test fixture for the module tests. The first call to start copies the module's VFS source
 * tree into a scratch folder, adds sample newsletter pages, boots the host and opens a guest
 * CmsObject. Every later call only resets the module's tables and empties the mailboxes. The other
 * helpers let tests reach the running host over HTTP, wait for received mails and unpack them,
 * look up workplace labels, and build fake servlet requests through a dynamic proxy. The static
 * cms field is the only shared state, and it also marks the host as already started.
 */
package com.evtavan.opencms.modules.subscription;

import host.Start;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Stream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;

import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;

/** Starts the host's stand-in once (on a copy of the VFS folder with newsletter pages) and cleans the tables and mails per test. */
final class HostSupport {

    /**
     * Root-relative VFS path of the folder that receives the sample pages. start strips the
     * leading slash to resolve it under VFS, and the tests prefix page paths with it.
     */
    static final String MESSAGES = "/system/modules/com.evtavan.opencms.modules.subscription/messages";
    /**
     * Scratch copy of src/main/vfs that the host is started on; the vfs.folder system property is
     * pointed at it.
     */
    static final Path VFS = Paths.get("target/test-vfs");

    /**
     * Null until the first start completes, so it acts as the run-once flag. An exception inside
     * start before the assignment leaves it null, and the next call repeats the whole setup.
     */
    static CmsObject cms;

    private HostSupport() {
    }

    /**
     * Synchronized so that two callers cannot both see a null cms and boot the host twice. The
     * database and mail reset sits after the guard, so every test begins with empty tables and
     * mailboxes even when the host is already running.
     */
    static synchronized CmsObject start() throws Exception {
        if (cms == null) {
            // Files.walk yields each directory before its contents, so createDirectories has
            // already run for a parent before any file inside it is copied.
            try (Stream<Path> files = Files.walk(Paths.get("src/main/vfs"))) {
                for (Path from : (Iterable<Path>)files::iterator) {
                    // Relativizing against the source root and resolving under VFS mirrors the
                    // tree, e.g. src/main/vfs/manifest.xml becomes target/test-vfs/manifest.xml.
                    // The root itself relativizes to an empty path and maps to VFS.
                    Path to = VFS.resolve(Paths.get("src/main/vfs").relativize(from).toString());
                    if (Files.isDirectory(from)) {
                        Files.createDirectories(to);
                    } else {
                        // REPLACE_EXISTING lets a rerun overwrite files left in target by an
                        // earlier run.
                        Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
            // The folder is created inside the copy, so the sample pages exist only for tests and
            // never in src/main/vfs.
            Path messages = Files.createDirectories(VFS.resolve(MESSAGES.substring(1)));
            // Written in windows-1252 and declared as such both in its meta tag and in its
            // properties file. It holds the four placeholders and root-relative url, href and src
            // references that the mailer must make absolute.
            Files.write(messages.resolve("news.html"), ("<html><head><meta http-equiv=\"content-type\" content=\"text/html; charset=UTF-8\"></head>"
                + "<body style=\"background:url(/opencms/bg.png)\">Hello [NAME] [EMAIL] from [FROM_NAME] [FROM_EMAIL]: caf\u00e9 "
                + "<a href=\"/opencms/more.html\">more</a><img src='/opencms/logo.png'></body></html>").getBytes("windows-1252"));
            // The Title property is what makes the page list show this page as News rather than by
            // its file name.
            Files.write(messages.resolve("news.html.properties"), "Title=News\nencoding=windows-1252\n".getBytes(StandardCharsets.ISO_8859_1));
            // This JSP declares UTF-8 itself, while its properties file names ISO-8859-1;
            // NewsletterTest expects the text to come through intact.
            Files.write(messages.resolve("page.jsp"), "<%@ page contentType=\"text/html; charset=UTF-8\" pageEncoding=\"UTF-8\" %>caf\u00e9".getBytes(StandardCharsets.UTF_8));
            Files.write(messages.resolve("page.jsp.properties"), "encoding=ISO-8859-1\n".getBytes(StandardCharsets.ISO_8859_1));
            // plain.html has no properties file, so its encoding comes from the module's default.
            Files.write(messages.resolve("plain.html"), "plain".getBytes(StandardCharsets.ISO_8859_1));
            // empty.html has no bytes at all, and NewsletterTest expects it to be left out of the
            // page list.
            Files.write(messages.resolve("empty.html"), new byte[0]);
            // Set before Start.start so that the host boots on the copy built above.
            System.setProperty("vfs.folder", VFS.toString());
            Start.start();
            // Guest user's context, which the tests reuse for every record call into the module.
            cms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
        }
        // Runs on every call. ModuleLifecycleTest shows that repairDatabase leaves the module's
        // tables present and empty.
        ModuleHome.getInstance().repairDatabase();
        Start.mail.purgeEmailFromAllMailboxes();
        return cms;
    }

    /** GET of a path under the server's root; answers the body. */
    static String get(String path) throws Exception {
        // The port comes from the host settings, so the URL follows whatever port the host is
        // configured with.
        HttpURLConnection connection = (HttpURLConnection)new URL("http://localhost:" + host.Settings.get("http.port") + path).openConnection();
        // HttpURLConnection throws from getInputStream on status 400 and above, so the error
        // stream is read instead. Either way the body is returned as UTF-8, which lets tests
        // compare error texts.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Form-style encoding: a space becomes +, and quotes, angle brackets and = become percent
     * escapes.
     */
    static String encoded(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /** Waits (bounded) for count mails in all and answers them. */
    static MimeMessage[] mails(int count) {
        // Whatever the wait returns is discarded, so a timeout shows up only as a shorter array.
        // The count is a running total over all mails received so far; NewsletterTest passes 4
        // after its fourth send.
        Start.mail.waitForIncomingEmail(15000, count);
        return Start.mail.getReceivedMessages();
    }

    /** A mail's first part that holds no other parts. */
    static Part leaf(Part mail) throws Exception {
        // Descends through nested multiparts, always taking part 0, until the content is no longer
        // a Multipart.
        Object content = mail.getContent();
        return content instanceof Multipart ? leaf(((Multipart)content).getBodyPart(0)) : mail;
    }

    static String body(Part mail) throws Exception {
        // For text parts, JavaMail decodes getContent with the part's charset, so accented
        // characters compare as Java strings.
        return leaf(mail).getContent().toString();
    }

    static String label(String key) {
        // Looks up subscription.msg.<key> in the module's workplace bundle for the default locale;
        // a missing key throws MissingResourceException.
        return ResourceBundle.getBundle("com.evtavan.opencms.modules.subscription.workplace").getString("subscription.msg." + key);
    }

    /** What the module reads of a request that came in on http://localhost:<port>/opencms/... */
    private static final Map<String, Object> REQUEST = Map.of("getScheme", "http", "getServerName", "localhost", "getLocalAddr", "127.0.0.1",
        "getServerPort", Integer.valueOf(host.Settings.get("http.port")), "getLocalPort", Integer.valueOf(host.Settings.get("http.port")),
        "getContextPath", "", "getServletPath", host.Settings.get("servlet.path"));

    /** A request holding the given name/value pairs (a name may repeat). */
    static HttpServletRequest request(String... pairs) {
        // LinkedHashMap keeps names in first-seen order and each list keeps values in order, so
        // two category pairs come back in the order they were given.
        Map<String, List<String>> parameters = new LinkedHashMap<String, List<String>>();
        // Pairs are read two at a time; an odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException for the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            parameters.computeIfAbsent(pairs[i], k -> new ArrayList<String>()).add(pairs[i + 1]);
        }
        // Every HttpServletRequest method goes to the lambda. Methods missing from REQUEST answer
        // null, which would throw NullPointerException on unboxing for a method with a primitive
        // return type.
        return (HttpServletRequest)Proxy.newProxyInstance(HostSupport.class.getClassLoader(), new Class<?>[] {HttpServletRequest.class},
            (proxy, method, args) -> {
                // args[0] is used as the parameter name for any call that has arguments; for calls
                // without arguments values stays null.
                List<String> values = args == null ? null : parameters.get(args[0]);
                switch (method.getName()) {
                    case "getParameter":
                        // Only the first value of a repeated name is returned, as servlet
                        // getParameter does.
                        return values == null ? null : values.get(0);
                    case "getParameterValues":
                        return values == null ? null : values.toArray(new String[0]);
                    default:
                        return REQUEST.get(method.getName());
                }
            });
    }
}
