/* Stand-in of the OpenCms host (stubs/): an HTML mail sent over SMTP to the host and port of host.Settings. */
package org.opencms.mail;

import host.Settings;

import org.apache.commons.mail.HtmlEmail;

public class CmsHtmlMail extends HtmlEmail {

    public CmsHtmlMail() {
        setHostName(Settings.get("smtp.host"));
        setSmtpPort(Settings.getInt("smtp.port"));
    }
}
