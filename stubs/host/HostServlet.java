/*
 * Part of the OpenCms host's stand-in (stubs/). Under the servlet path it serves the files of the VFS
 * folder (".jsp" files run) and stands for the site's pages that call the module:
 *   /form   hands the request to Subscription.doCommand and writes back its text or the exception's message;
 *   /admin  hands subject, page, text, emailFrom, nameFrom, emailTest, nameTest and category (none, one
 *           or several) to Mailer.doSendTest or Mailer.doSend.
 */
package host;

import com.evtavan.opencms.modules.subscription.engine.Mailer;
import com.evtavan.opencms.modules.subscription.engine.Subscription;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.opencms.file.CmsObject;
import org.opencms.main.OpenCms;

public class HostServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String path = request.getPathInfo() == null ? "/" : request.getPathInfo();
        CmsObject cms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
        if ("/form".equals(path) || "/admin".equals(path)) {
            String answer;
            try {
                answer = "/form".equals(path) ? Subscription.doCommand(cms, request) : send(cms, request);
            } catch (Exception e) {
                answer = e.getMessage();
            }
            response.setContentType("text/plain; charset=UTF-8");
            response.getWriter().print(answer);
        } else if (path.endsWith(".jsp")) {
            request.getRequestDispatcher(path).forward(request, response);
        } else {
            File file = CmsObject.toRfs(path);
            if (!file.isFile() || file.getName().endsWith(".properties")) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            String type = getServletContext().getMimeType(file.getName());
            response.setContentType(type != null ? type : "application/octet-stream");
            Files.copy(file.toPath(), response.getOutputStream());
        }
    }

    private static String send(CmsObject cms, HttpServletRequest request) throws Exception {
        String[] categories = request.getParameterValues("category");
        String subject = request.getParameter("subject");
        String page = request.getParameter("page");
        String text = request.getParameter("text");
        String emailFrom = request.getParameter("emailFrom");
        String nameFrom = request.getParameter("nameFrom");
        String emailTest = request.getParameter("emailTest");
        String nameTest = request.getParameter("nameTest");
        if (categories == null) {
            Mailer.doSendTest(cms, request, subject, page, text, emailFrom, nameFrom, emailTest, nameTest);
        } else if (categories.length == 1) {
            Mailer.doSend(cms, request, Integer.parseInt(categories[0]), subject, page, text, emailFrom, nameFrom, emailTest, nameTest);
        } else {
            List<Integer> ids = new ArrayList<Integer>();
            for (String category : categories) {
                ids.add(Integer.valueOf(category));
            }
            Mailer.doSend(cms, request, ids, subject, page, text, emailFrom, nameFrom, emailTest, nameTest);
        }
        return "sent";
    }
}
