<%@ page contentType="image/gif" import="com.evtavan.opencms.modules.subscription.om.*,org.opencms.file.CmsObject,org.opencms.main.OpenCms" %><%
// Counter of the module's newsletters: the Mailer puts this page into each mail as an image with
// mid (the message id) and key (the subscriber's key). Opening the mail marks the message opened.
try {
    CmsObject cms = OpenCms.initCmsObject(OpenCms.getDefaultUsers().getUserGuest());
    Message message = Message.get(cms, Integer.parseInt(request.getParameter("mid")));
    Subscriber subscriber = Subscriber.getByKey(cms, request.getParameter("key"));
    if (message != null && subscriber != null) {
        subscriber.openMessage(message);
    }
} catch (Exception e) {
    // an unknown or malformed mid or key marks nothing
}
%>
