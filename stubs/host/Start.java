/*
 * The start of the OpenCms host's stand-in (stubs/). It does the host's part and no more: a local SMTP
 * server (GreenMail) that prints each mail, Jetty serving the VFS folder under the servlet path, the
 * module's life cycle (initialize, then moduleUpdate; shutDown on Ctrl+C), and the site's pages that
 * hand their requests to the module: <servlet path>/form and <servlet path>/admin (see HostServlet).
 */
package host;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import javax.mail.internet.MimeMessage;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.listener.ContainerInitializer;
import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;

import sun.misc.Signal;

public final class Start {

    public static final String MODULE_NAME = "com.evtavan.opencms.modules.subscription";

    public static GreenMail mail;
    public static Server server;
    public static A_CmsModuleAction action;

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        start();
        printMails();
        // Ctrl+C calls the module's shutDown, as OpenCms does when it stops (in a shutdown hook its log
        // line can be lost: the JDK's logging closes its handlers in a hook of its own)
        Signal.handle(new Signal("INT"), signal -> {
            action.shutDown(OpenCms.getModuleManager().getModule(MODULE_NAME));
            System.exit(130);
        });
        System.out.println("Running: http://localhost:" + Settings.get("http.port") + Settings.get("servlet.path") + "/form (Ctrl+C stops)");
        server.join();
    }

    /** Starts SMTP, the module and Jetty once. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        mail = new GreenMail(new ServerSetup(Settings.getInt("smtp.port"), Settings.get("smtp.host"), ServerSetup.PROTOCOL_SMTP));
        mail.start();
        action = installModule();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.setResourceBase(new File(Settings.get("vfs.folder")).getAbsolutePath());
        File scratch = new File("target/jsp");
        scratch.mkdirs();
        context.setAttribute("javax.servlet.context.tempdir", scratch);
        context.setClassLoader(Start.class.getClassLoader());
        context.addEventListener(ContainerInitializer.asContextListener(new JettyJasperInitializer()));
        ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
        jsp.setInitParameter("compilerTargetVM", "1.8");
        jsp.setInitParameter("compilerSourceVM", "1.8");
        context.addServlet(jsp, "*.jsp");
        context.addServlet(HostServlet.class, Settings.get("servlet.path") + "/*");

        server = new Server(Settings.getInt("http.port"));
        server.setHandler(context);
        server.start();
    }

    /** Creates the module's action class by the manifest's class name and runs its install. */
    public static A_CmsModuleAction installModule() throws Exception {
        CmsModule module = OpenCms.getModuleManager().getModule(MODULE_NAME);
        A_CmsModuleAction action = (A_CmsModuleAction)Class.forName(module.getActionClass()).getDeclaredConstructor().newInstance();
        CmsObject cms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
        action.initialize(cms, null, module);
        action.moduleUpdate(module);
        return action;
    }

    private static void printMails() {
        Thread printer = new Thread(() -> {
            Set<MimeMessage> printed = new HashSet<>();
            while (true) {
                mail.waitForIncomingEmail(Long.MAX_VALUE, printed.size() + 1);
                for (MimeMessage received : mail.getReceivedMessages()) {
                    try {
                        if (printed.add(received)) {
                            System.out.println("--- mail to " + GreenMailUtil.getAddressList(received.getAllRecipients())
                                + ": " + received.getSubject() + "\n" + GreenMailUtil.getBody(received) + "\n---");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        printer.setDaemon(true);
        printer.start();
    }
}
