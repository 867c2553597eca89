/*
 * Validates and sends HTML mail to the active subscribers of one or more categories, or sends a
 * single test copy, on a background daemon thread. Each static entry point creates a Mailer and
 * calls prepare, which checks the input and copies request data, message text, encoding and the
 * subscriber list into fields. Only after prepare succeeds is the thread started, so a validation
 * error is logged and rethrown to the caller before any mail leaves. run reads those fields: it
 * sends the test copy when a test address is set, then, for non-test runs, stores the message
 * record once and, for each subscriber, fills placeholders, adds a counter image, turns
 * site-relative links into absolute URLs and calls send. The static methods synchronize on the
 * class, so only one preparation runs at a time, but the started threads can run alongside each
 * other.
 */
package com.evtavan.opencms.modules.subscription.engine;

import com.evtavan.opencms.modules.subscription.ModuleHome;
import com.evtavan.opencms.modules.subscription.om.Category;
import com.evtavan.opencms.modules.subscription.om.Keyword;
import com.evtavan.opencms.modules.subscription.om.Message;
import com.evtavan.opencms.modules.subscription.om.MessageKeywords;
import com.evtavan.opencms.modules.subscription.om.Pages;
import com.evtavan.opencms.modules.subscription.om.Subscriber;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.regex.Matcher;

import javax.mail.Address;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.http.HttpServletRequest;

import org.opencms.file.CmsObject;
import org.opencms.mail.CmsHtmlMail;
import org.opencms.main.OpenCms;
import org.opencms.util.CmsStringUtil;

/**
 * Realization of mailer engine.
 *
 */

public class Mailer extends Thread {

    /** recipient's email */
    public static final String RECIPIENT_EMAIL_KEY = "[EMAIL]";
    /** recipient's name */
    public static final String RECIPIENT_NAME_KEY = "[NAME]";
    /** sender's email */
    public static final String SENDER_EMAIL_KEY = "[FROM_EMAIL]";
    /** sender's name */
    public static final String SENDER_NAME_KEY = "[FROM_NAME]";
    /** counter */
    public static final String COUNTER_KEY = "[COUNTER]";

    /**
     * Sends message to emails into category
     *
     * @param cms the instance of <code>CmsObject</code>.
     * @param request the instance of <code>HttpServletRequest</code>.
     * @param categoryId category id
     * @param subject message subject
     * @param pagePath cms path to message page
     * @param messageText text of message
     * @param emailFrom sender's email
     * @param nameFrom sender's name
     * @param emailTest test email
     * @param nameTest test name
     * @throws Exception if any error occurs
     */
    public synchronized static void doSend(CmsObject cms,
            HttpServletRequest request, int categoryId, String subject, String pagePath,
            String messageText, String emailFrom, String nameFrom, String emailTest, String nameTest) throws Exception {
        // A new Mailer is made per call because prepare stores everything in instance fields,
        // which run later reads on its own thread.
        Mailer mailer = new Mailer();
        try {
            mailer.prepare(cms, request, categoryId, subject, pagePath, messageText,
                    emailFrom, nameFrom, emailTest, nameTest, false);
        } catch (Exception e) {
            // The error is logged and then rethrown, so the caller sees the failure and start is
            // never reached.
            ModuleHome.error(e);
            throw e;
        }
        mailer.start();
    }

    /**
     * Sends message to emails into categories
     *
     * @param cms the instance of <code>CmsObject</code>.
     * @param request the instance of <code>HttpServletRequest</code>.
     * @param categories categories ids
     * @param subject message subject
     * @param pagePath cms path to message page
     * @param messageText text of message
     * @param emailFrom sender's email
     * @param nameFrom sender's name
     * @param emailTest test email
     * @param nameTest test name
     * @throws Exception if any error occurs
     */
    public synchronized static void doSend(CmsObject cms,
            HttpServletRequest request, Collection categories, String subject, String pagePath,
            String messageText, String emailFrom, String nameFrom, String emailTest, String nameTest) throws Exception {
        // Same flow as the single-category variant, except that categories holds Integer ids whose
        // subscriber lists are merged in prepare.
        Mailer mailer = new Mailer();
        try {
            mailer.prepare(cms, request, categories, subject, pagePath, messageText, emailFrom,
                nameFrom, emailTest, nameTest, false);
        } catch (Exception e) {
            ModuleHome.error(e);
            throw e;
        }
        mailer.start();
    }

    /**
     * Sends test message
     *
     * @param cms the instance of <code>CmsObject</code>.
     * @param request the instance of <code>HttpServletRequest</code>.
     * @param subject message subject
     * @param pagePath cms path to message page
     * @param messageText text of message
     * @param emailFrom sender's email
     * @param nameFrom sender's name
     * @param emailTest test email
     * @param nameTest test name
     * @throws Exception if any error occurs
     */
    public synchronized static void doSendTest(CmsObject cms,
            HttpServletRequest request, String subject, String pagePath, String messageText,
            String emailFrom, String nameFrom, String emailTest, String nameTest) throws Exception {
        Mailer mailer = new Mailer();
        try {
            // The category id 0 is never looked up, because isTest true makes prepare skip the
            // category branch.
            mailer.prepare(cms, request, 0, subject, pagePath, messageText, emailFrom,
                nameFrom, emailTest, nameTest, true);
        } catch (Exception e) {
            ModuleHome.error(e);
            throw e;
        }
        mailer.start();
    }

    /** category */
    private Category category;
    /**
     * Category objects found for the ids given to the collection variant of prepare; it stays null
     * for single-category and test sends, and run uses that null to choose how message records are
     * written.
     */
    private Collection categories;
    /** cms path to message page */
    private String pagePath = "";
    /** cms object */
    private CmsObject cms;
    /** text of message */
    private String messageText;
    /** text of message,matched encodings */
    private String messageToSend;
    /** sender's email */
    private String emailFrom;
    /** sender's name */
    private String nameFrom;
    /** test email */
    private String emailTest;
    /** test name */
    private String nameTest;
    /** subject */
    private String subject;
    /** encoding */
    private String encoding;
    /** mail server */
    private String mailServer;
    /** list of subscribers */
    private List activeSubscribers;
    /** is test message ? */
    private boolean isTest = false;
    /**
     * Request values are copied into fields here because run builds absolute URLs and the counter
     * link on another thread, with no request at hand.
     */
    private String scheme;
    private String serverName;
    private int serverPort;
    private String context;

    /**
     * @see Thread#Thread()
     */
    private Mailer() {
        super();
        // As a daemon, the thread does not keep the JVM alive; a send still running at shutdown is
        // cut off.
        setDaemon(true);
    }

    /**
     * Prepares mailer to sending a message,checks parameters
     *
     * @param cms the instance of <code>CmsObject</code>.
     * @param request the instance of <code>HttpServletRequest</code>.
     * @param categoryId category id
     * @param subject message subject
     * @param pagePath cms path to message page
     * @param messageText text of message
     * @param emailFrom sender's email
     * @param nameFrom sender's name
     * @param emailTest test email
     * @param nameTest test name
     * @param isTest is test message ?
     * @throws Exception if any errors occurs
     */
    private void prepare(CmsObject cms, HttpServletRequest request, int categoryId, String subject,
            String pagePath, String messageText, String emailFrom, String nameFrom, String emailTest, String nameTest, boolean isTest)
            throws Exception {
        /*test subject and fill undefined parameters*/
        if (TextUtils.isBlank(subject)) {
            // The subject is checked first, before the request or any category is touched.
            throw new Exception("Subject does not exists!");
        }
        ModuleHome.debug("Message " + subject
                + " start preparing to send");
        this.cms = cms;
        scheme = request.getScheme();
        serverPort = request.getServerPort();
        serverName = request.getServerName();
        context = request.getContextPath();
        this.isTest = isTest;
        // For a real send the category must exist, is refreshed before its subscribers are read,
        // and must have at least one active subscriber, otherwise preparation fails.
        if (!isTest) {
            category = Category.get(cms, categoryId);
            if (category == null) {
                throw new Exception("Category does not exists!");
            }
            category.refresh();
            activeSubscribers = category.getActiveSubscribers();
            if (activeSubscribers.isEmpty()) {
                throw new Exception(
                        "No active subscribers found in category "
                        + category.getName());
            }
        } else {
            if (TextUtils.isBlank(emailTest)) {
                throw new Exception("Test email does not exists!");
            }
            if ((emailTest.indexOf("@") == -1) || (emailTest.indexOf(".") == -1)) {
                throw new Exception(
                        "Error in sending email,"
                        + "Unknown test email address: "
                        + emailTest);
            }
        }
        this.subject = subject;
        this.emailFrom = emailFrom;
        this.emailTest = emailTest;
        // A blank test name is stored as "", so later code gets a non-null value.
        if (TextUtils.isBlank(nameTest)) {
            nameTest = "";
        }
        this.nameTest = nameTest;
        this.nameFrom = nameFrom;
        // The sender is validated with the same loose "@" and "." rule as the test address.
        if (TextUtils.isBlank(emailFrom)) {
            throw new Exception("Sender does not exists!");
        }
        if ((emailFrom.indexOf("@") == -1)
                || (emailFrom.indexOf(".") == -1)) {
            throw new Exception("["
                    + getClass().getName() + "] "
                    + "Error in sending email,"
                    + "Unknown sender email address: " + emailFrom);
        }
        // With a page path, the text is loaded from the page through the request and the page's
        // encoding is used; otherwise the given text is sent with the default encoding and
        // pagePath keeps its initial "".
        if (!TextUtils.isBlank(pagePath)) {
            this.pagePath = pagePath;
            this.messageText = Pages.getPageContent(cms, request, pagePath);
            encoding = Pages.getPageEncoding(cms, pagePath);
        } else {
            this.messageText = messageText;
            encoding = Pages.DEFAULT_ENCODING;
        }

        // messageText stays as given and is what the message record stores; messageToSend receives
        // the charset rewrite here and, in run, the link rewrites.
        messageToSend = this.messageText;
        // Rewrites the first declared charset to the page encoding. For '<meta content="text/html;
        // charset=windows-1251">' with encoding UTF-8, the value ends at the closing quote, so enc
        // is "windows-1251"; a quote right after "charset=" opens the value and is skipped. The
        // value ends at the first quote (or the end of the text), or at an earlier "/>", or, when
        // there is no "/>", at an earlier ">". enc is used as a regular expression, and its first
        // match anywhere in the text is replaced.
        if (messageToSend.indexOf("charset=") != -1) {
            int charindex = messageToSend.indexOf("charset=") + "charset=".length();
            if (messageToSend.startsWith("\"", charindex)) {
                charindex++;
            }
            int quoteindex = messageToSend.indexOf("\"", charindex);
            int closetagindex = messageToSend.indexOf("/>", charindex);
            int tagindex = messageToSend.indexOf(">", charindex);
            if (quoteindex == -1) {
                quoteindex = messageToSend.length();
            }
            if (closetagindex != -1) {
                if (closetagindex < quoteindex) {
                    quoteindex = closetagindex;
                }
            } else if (tagindex != -1 && tagindex < quoteindex) {
                quoteindex = tagindex;
            }
            String enc = messageToSend.substring(charindex, quoteindex);
            if (!enc.equals(encoding)) {
                messageToSend = messageToSend.replaceFirst(enc, encoding);
            }
        }
        // A text that is empty or only whitespace fails here, after the charset step has run.
        if (TextUtils.isBlank(this.messageText)) {
            throw new Exception("Message text does not exists!");
        }
        // The SMTP host comes from the default mail host in the OpenCms mail settings; checking it
        // now lets a missing server fail back to the caller rather than inside the thread.
        mailServer = OpenCms.getSystemInfo().getMailSettings().getDefaultMailHost().getHostname();
        if (mailServer == null || "".equals(mailServer)) {
            throw new Exception("No SMTP server given.");
        }
        // toString here includes the category name whenever a category was set.
        ModuleHome.debug("Message " + toString()
                + " was prepared to send");
    }
    
    /**
     * Prepares mailer to sending a message,checks parameters
     *
     * @param cms the instance of <code>CmsObject</code>.
     * @param request the instance of <code>HttpServletRequest</code>.
     * @param categories categories ids
     * @param subject message subject
     * @param pagePath cms path to message page
     * @param messageText text of message
     * @param emailFrom sender's email
     * @param nameFrom sender's name
     * @param emailTest test email
     * @param nameTest test name
     * @param isTest is test message ?
     * @throws Exception if any errors occurs
     */
    private void prepare(CmsObject cms, HttpServletRequest request, Collection categories,
        String subject, String pagePath, String messageText, String emailFrom, String nameFrom,
        String emailTest, String nameTest, boolean isTest) throws Exception {
        /*test subject and fill undefined parameters*/
        if (TextUtils.isBlank(subject)) {
            throw new Exception("Subject does not exists!");
        }
        ModuleHome.debug("Message " + subject
                + " start preparing to send");
        this.cms = cms;
        scheme = request.getScheme();
        serverPort = request.getServerPort();
        serverName = request.getServerName();
        context = request.getContextPath();
        this.isTest = isTest;
        if (!isTest) {
            // The TreeSet merges the subscribers of all categories, so someone in several
            // categories is mailed once; a TreeSet with no comparator needs comparable elements
            // and sends follow their natural order.
            TreeSet tempSet = new TreeSet();
            Iterator iCategories = categories.iterator();
            this.categories = new ArrayList();
            while (iCategories.hasNext()) {
                // Each element is cast to Integer and unknown ids are skipped; the category field
                // ends up holding the result of the last lookup, which is null when the last id is
                // unknown.
                category = Category.get(cms, ((Integer)iCategories.next()).intValue());
                if (category == null) {
                    continue;
                }
                category.refresh();
                tempSet.addAll(category.getActiveSubscribers());
                this.categories.add(category);
            }
            activeSubscribers = new ArrayList(tempSet);
            // The list is empty when no id was found or none of the found categories has an active
            // subscriber.
            if (activeSubscribers.isEmpty()) {
                throw new Exception("No active subscribers found in categories");
            }
        } else {
            if (TextUtils.isBlank(emailTest)) {
                throw new Exception("Test email does not exists!");
            }
            if ((emailTest.indexOf("@") == -1) || (emailTest.indexOf(".") == -1)) {
                throw new Exception("Error in sending email,"
                        + "Unknown test email address: "
                        + emailTest);
            }
        }
        this.subject = subject;
        this.emailFrom = emailFrom;
        this.emailTest = emailTest;
        if (TextUtils.isBlank(nameTest)) {
            nameTest = "";
        }
        this.nameTest = nameTest;
        this.nameFrom = nameFrom;
        if (TextUtils.isBlank(emailFrom)) {
            throw new Exception("Sender does not exists!");
        }
        if ((emailFrom.indexOf("@") == -1)
            || (emailFrom.indexOf(".") == -1)) {
            throw new Exception("["
                    + getClass().getName() + "] "
                    + "Error in sending email,"
                    + "Unknown sender email address: " + emailFrom);
        }
        if (!TextUtils.isBlank(pagePath)) {
            this.pagePath = pagePath;
            this.messageText = Pages.getPageContent(cms, request, pagePath);
            encoding = Pages.getPageEncoding(cms, pagePath);
        } else {
            this.messageText = messageText;
            encoding = Pages.DEFAULT_ENCODING;
        }

        messageToSend = this.messageText;
        // In this variant charindex points at "charset=" itself, and the value starts just after
        // it and runs to the first quote, to an earlier "/>", or, when there is no "/>", to an
        // earlier ">". For 'content="text/html; charset=koi8-r" />' enc is "koi8-r", and its first
        // regex match is replaced with the encoding.
        if (messageToSend.indexOf("charset=") != -1) {
            int charindex = messageToSend.indexOf("charset=");
            int quoteindex = messageToSend.indexOf("\"", charindex);
            int closetagindex = messageToSend.indexOf("/>", charindex);
            int tagindex = messageToSend.indexOf(">", charindex);
            if (closetagindex != -1) {
                if (closetagindex < quoteindex) {
                    quoteindex = closetagindex;
                }
            } else if (tagindex < quoteindex) {
                quoteindex = tagindex;
            }
            String enc = messageToSend.substring(charindex + "charset=".length(), quoteindex);
            if (!enc.equals(encoding)) {
                messageToSend = messageToSend.replaceFirst(enc, encoding);
            }
        }
        if (TextUtils.isBlank(this.messageText)) {
            throw new Exception("Message text does not exists!");
        }
        // Same SMTP host lookup and check as in the single-category prepare.
        mailServer = OpenCms.getSystemInfo().getMailSettings().getDefaultMailHost().getHostname();
        if (mailServer == null || "".equals(mailServer)) {
            throw new Exception("No SMTP server given.");
        }
        ModuleHome.debug("Message " + toString()
                + " was prepared to send");
    }

    /**
     * Prepares text of mail message to send by given destination address
     * Replaces keywords (placemarks) by actual values from subscriber and sender.
     *
     * @param messageTemplate text of message from sender topic or file
     * @param toEmail recipients email
     * @param toName recipient's name
     */
    private String prepareMessage(String messageTemplate, String toEmail, String toName) {
        // For every keyword from MessageKeywords, the loop runs while the keyword id still appears
        // in the text, and each pass replaces every match of the keyword pattern with the
        // subscriber's or sender's value.
        String result = messageTemplate;
        List allKeys = MessageKeywords.getAll();
        Iterator i = allKeys.iterator();
        while (i.hasNext()) {
            Keyword key = (Keyword) i.next();
            int currIndex = result.indexOf(key.getId());
            while (currIndex > -1) {
            	if (key.getType().equals(Keyword.TYPE_SUBSCRIBER)) {
                    if (key.getId().equalsIgnoreCase(Keyword.ID_SUBSCRIBER_EMAIL)) {
                        // quoteReplacement makes "$" or "\" in an address or name literal, so they
                        // are not read as group references.
                        result = result.replaceAll(key.getPattern(), Matcher.quoteReplacement(toEmail));
                    }

                    if (key.getId().equalsIgnoreCase(Keyword.ID_SUBSCRIBER_NAME)) {
                        if (!TextUtils.isBlank(toName)) {
                            result = result.replaceAll(key.getPattern(), Matcher.quoteReplacement(toName));
                        } else {
                            // A blank recipient name removes the placeholder instead of leaving it
                            // in the text.
                            result = result.replaceAll(key.getPattern(), "");
                        }
                    }
                } else if (key.getType().equals(Keyword.TYPE_SENDER)) {
                    if (key.getId().equalsIgnoreCase(Keyword.ID_SENDER_EMAIL)) {
                        result = result.replaceAll(key.getPattern(), Matcher.quoteReplacement(getEmailFrom()));
                    }

                    if (key.getId().equalsIgnoreCase(Keyword.ID_SENDER_NAME)) {
                        if (!TextUtils.isBlank(getNameFrom())) {
                            result = result.replaceAll(key.getPattern(), Matcher.quoteReplacement(getNameFrom()));
                        } else {
                            result = result.replaceAll(key.getPattern(), "");

                        }
                    }
                }
            	// The search resumes one character past the last hit in the updated text, so the
            	// loop ends once the id no longer occurs after that point, including for keywords
            	// of other types that nothing replaces.
            	currIndex = result.indexOf(key.getId(), currIndex + 1);
            }
        }
        return result;
    }

    /**
     * Sending message to  emails by categories
     * Set message as sent
     * */
    public void run() {
        /*Send test email*/
        if (!TextUtils.isBlank(getEmailTest())) {
            try {
                String prot = scheme;
                String host = serverName;
                int port = serverPort;
                // The static export prefix for "/" is used, and an empty prefix becomes "/" so the
                // URL still has a path.
                String currentUrlPrefix = OpenCms.getStaticExportManager().getRfsPrefix("/");
                if ("".equals(currentUrlPrefix)) {
                    currentUrlPrefix = "/";
                }
                URL urlexport = null;
                try {
                    urlexport = new URL(prot, host, port,
                            currentUrlPrefix);
                } catch (MalformedURLException e) {
                    Exception et = new Exception(
                            "Error in sending test email. "
                            + e);
                    ModuleHome.error(et);
                    return;
                }
                String searchLink = "=\"" + currentUrlPrefix.toLowerCase();
                String absoluteLink = "=\"" + urlexport.toString();
                if (messageToSend.toLowerCase().indexOf(searchLink) > -1) {
                    messageToSend = messageToSend.replaceAll(searchLink, absoluteLink);
                }
                // The same rewrite is applied to single-quoted attribute values.
                searchLink = "='" + currentUrlPrefix.toLowerCase();
                absoluteLink = "='" + urlexport.toString();
                if (messageToSend.toLowerCase().indexOf(searchLink) > -1) {
                    messageToSend = messageToSend.replaceAll(searchLink, absoluteLink);
                }
                searchLink = "url\\W*\\(\\W*"
                    + currentUrlPrefix.toLowerCase();
                absoluteLink = "url("
                        + urlexport.toString();
                // (?s) lets "." cross line breaks, so the test covers the whole multi-line text.
                if (messageToSend.toLowerCase().matches("(?s)(.*" + searchLink + ".*)")) {
                    messageToSend = messageToSend.replaceAll("(?s)("
                            + searchLink + ")", absoluteLink);
                }

                // The three rewrites are repeated for the static export VFS prefix.
                currentUrlPrefix = OpenCms.getStaticExportManager().getVfsPrefix();
                if ("".equals(currentUrlPrefix)) {
                    currentUrlPrefix = "/";
                }
                urlexport = null;
                try {
                    urlexport = new URL(prot, host, port,
                            currentUrlPrefix);
                } catch (MalformedURLException e) {
                    Exception et = new Exception(
                            "Error in sending test email. "
                            + e);
                    ModuleHome.error(et);
                    return;
                }
                searchLink = "=\"" + currentUrlPrefix.toLowerCase();
                absoluteLink = "=\"" + urlexport.toString();
                if (messageToSend.toLowerCase().indexOf(searchLink) > -1) {
                    messageToSend = messageToSend.replaceAll(searchLink, absoluteLink);
                }
                searchLink = "='" + currentUrlPrefix.toLowerCase();
                absoluteLink = "='" + urlexport.toString();
                if (messageToSend.toLowerCase().indexOf(searchLink) > -1) {
                    messageToSend = messageToSend.replaceAll(searchLink, absoluteLink);
                }
                searchLink = "url\\W*\\(\\W*"
                    + currentUrlPrefix.toLowerCase();
                absoluteLink = "url("
                        + urlexport.toString();
                if (messageToSend.toLowerCase().matches("(?s)(.*" + searchLink + ".*)")) {
                    messageToSend = messageToSend.replaceAll("(?s)("
                            + searchLink + ")", absoluteLink);
                }

                // The test copy gets placeholders filled with the test address and name; it gets
                // no counter image and uses the page encoding.
                try {
                    if (!TextUtils.isBlank(getNameTest())) {
                        send(new InternetAddress(getEmailTest()), prepareMessage(messageToSend,
                            getEmailTest(),
                            getNameTest()), getEncoding());
                    } else {
                        send(new InternetAddress(getEmailTest()), prepareMessage(messageToSend,
                            getEmailTest(),
                            ""), getEncoding());
                    }
                } catch (Exception e) {
                    // Any failure in the test send is logged and run returns, so in a non-test run
                    // a failed test copy also stops all subscriber mail.
                    ModuleHome.error(new Exception(
                            "Error in sending test email. "
                            + e));
                    return;
                }
            } catch (Exception e) {
                Exception et = new Exception(
                        "Error in sending test email. "
                        + e);
                ModuleHome.error(et);
                return;
            }
        }

        // Subscriber mail is sent only when the mailer was not prepared as a test.
        if (!isTest) {

            Iterator i = activeSubscribers.iterator();

            /*Other emails*/
            String currentToAddress = "";
            String currentToName = "";
            String textToSend = "";
            String encodingToSend = "";
            // The message record is shared across the loop and created on the first subscriber who
            // gets this far.
            Message message = null;
            while (i.hasNext()) {
                try {
                    Subscriber currentSubscriber = (Subscriber) i.next();
                    // Activity is rechecked per subscriber, and inactive ones are skipped without
                    // a record entry.
                    if (!currentSubscriber.isActive()) {
                        continue;
                    }
                    currentToAddress = currentSubscriber.getEmail();
                    // The display name is the first name plus the surname, then trimmed, so a
                    // blank first name with surname "S" gives "S".
                    if (TextUtils.isBlank(currentSubscriber.getName())) {
                        currentToName = "";
                    } else {
                        currentToName = currentSubscriber.getName();
                    }
                    if (!TextUtils.isBlank(currentSubscriber.getSurname())) {
                        currentToName = currentToName
                            + " " + currentSubscriber.getSurname();
                    }
                    currentToName = currentToName.trim();

                    Address toAddress = null;
                    // With a name, the address is built with the name encoded in the page
                    // encoding; otherwise it is parsed alone, and a bad address throws, is caught
                    // below and skips only this subscriber.
                    if (!TextUtils.isBlank(currentToName)) {
                        toAddress = new InternetAddress(currentToAddress,
                                currentToName,
                                getEncoding());
                    } else {
                        toAddress = new InternetAddress(currentToAddress);
                    }
                    // Both branches fill placeholders the same way; only the mail charset differs,
                    // being the subscriber's own encoding when set, else the page encoding.
                    if (currentSubscriber.getEncoding() != null) {
                        textToSend = prepareMessage(messageToSend,
                            currentToAddress,
                            currentToName);
                        encodingToSend = currentSubscriber.getEncoding().getName();
                    } else {
                        textToSend = prepareMessage(messageToSend,
                            currentToAddress,
                            currentToName);
                        encodingToSend = getEncoding();
                    }
                    if (message == null) {
                        // For a multi-category send, one record per category is added and saved
                        // with the sent date, and message keeps the last one; a null from
                        // Message.add logs an error and ends run for all remaining subscribers,
                        // and records are saved before the first send.
                        if (categories != null) {
                            Iterator iCats = categories.iterator();
                            while(iCats.hasNext()) {
                                message = Message.add(cms,(Category)iCats.next(),
                                    getSubject(),getEmailFrom(),getPagePath(),messageText);
                                if (message == null) {
                                    Exception et = new Exception(
                                            "Error in saving message to database.");
                                    ModuleHome.error(et);
                                    return;
                                }
                                message.setSentDt(new Date());
                                message.save();
                            }
                        } else {
                            message = Message.add(cms,getCategory(),
                                getSubject(),getEmailFrom(),getPagePath(),messageText);
                            if (message == null) {
                                Exception et = new Exception(
                                        "Error in saving message to database.");
                                ModuleHome.error(et);
                                return;
                            }
                            message.setSentDt(new Date());
                            message.save();
                        }
                    }
                    if (message != null) {
                        // Unless the text already holds the counter placeholder, a 1x1 image whose
                        // src holds the placeholder is put just before "</body>", found
                        // case-insensitively, or appended when there is no body end.
                        if (textToSend.indexOf(COUNTER_KEY) == -1) {
                            int docEndIndex = textToSend.toLowerCase().indexOf("</body>");
                            String counterHtml = "<img src='http://[COUNTER]' width='1' height='1'>";
                            if (docEndIndex != -1) {
                                textToSend = textToSend.substring(0, docEndIndex) + counterHtml + textToSend.substring(docEndIndex);
                            } else {
                                textToSend = textToSend + counterHtml;
                            }
                        }
                        String counterLink = serverName + ":" + serverPort + context
                                + OpenCms.getSystemInfo().getServletPath()
                                + "/system/modules/com.evtavan.opencms.modules.subscription/"
                                + "elements/counter.jsp?mid=" + message.getId() + "&key="
                                + Subscription
                                .createKey(cms, String.valueOf(currentSubscriber.getId()));
                        // The brackets are escaped to give the regex "\[COUNTER\]", so the literal
                        // placeholder is matched and every copy is replaced.
                        String counterPattern = "\\" + COUNTER_KEY.substring(0, COUNTER_KEY.length() - 1) + "\\"
                                + COUNTER_KEY.substring(COUNTER_KEY.length() - 1);
                        textToSend = textToSend.replaceAll(counterPattern, counterLink);

                        // Link rewriting runs per subscriber on the personalized text, with the
                        // same steps as for the test copy.
                        String prot = scheme;
                        String host = serverName;
                        int port = serverPort;

                        String currentUrlPrefix = OpenCms.getStaticExportManager().getRfsPrefix("/");
                        if ("".equals(currentUrlPrefix)) {
                            currentUrlPrefix = "/";
                        }

                        // Here a MalformedURLException falls to the general catch below, which
                        // logs it and goes on with the next subscriber.
                        URL urlexport = new URL(prot, host, port,
                                currentUrlPrefix);
                        String searchLink = "=\"" + currentUrlPrefix.toLowerCase();
                        String absoluteLink = "=\"" + urlexport.toString();
                        if (textToSend.toLowerCase().indexOf(searchLink) > -1) {
                            textToSend = textToSend.replaceAll(searchLink, absoluteLink);
                        }
                        searchLink = "='" + currentUrlPrefix.toLowerCase();
                        absoluteLink = "='" + urlexport.toString();
                        if (textToSend.toLowerCase().indexOf(searchLink) > -1) {
                            textToSend = textToSend.replaceAll(searchLink, absoluteLink);
                        }
                        searchLink = "url\\W*\\(\\W*"
                            + currentUrlPrefix.toLowerCase();
                        absoluteLink = "url("
                                + urlexport.toString();
                        if (textToSend.toLowerCase().matches("(?s)(.*"
                                + searchLink + ".*)")) {
                            textToSend = textToSend.replaceAll("(?s)("
                                + searchLink + ")", absoluteLink);
                        }

                        currentUrlPrefix = OpenCms.getStaticExportManager().getVfsPrefix();
                        if ("".equals(currentUrlPrefix)) {
                            currentUrlPrefix = "/";
                        }
                        urlexport = new URL(prot, host, port,
                                currentUrlPrefix);
                        searchLink = "=\"" + currentUrlPrefix.toLowerCase();
                        absoluteLink = "=\"" + urlexport.toString();
                        if (textToSend.toLowerCase().indexOf(searchLink) > -1) {
                            textToSend = textToSend.replaceAll(searchLink, absoluteLink);
                        }
                        searchLink = "='" + currentUrlPrefix.toLowerCase();
                        absoluteLink = "='" + urlexport.toString();
                        if (textToSend.toLowerCase().indexOf(searchLink) > -1) {
                            textToSend = textToSend.replaceAll(searchLink, absoluteLink);
                        }
                        searchLink = "url\\W*\\(\\W*"
                            + currentUrlPrefix.toLowerCase();
                        absoluteLink = "url("
                                + urlexport.toString();
                        if (textToSend.toLowerCase().matches("(?s)(.*"
                                + searchLink + ".*)")) {
                            textToSend = textToSend.replaceAll("(?s)("
                                + searchLink + ")", absoluteLink);
                        }

                        // A third pass turns links under the fixed "/pics" path into absolute
                        // URLs.
                        currentUrlPrefix = "/pics";
                        urlexport = new URL(prot, host, port,
                                currentUrlPrefix);
                        searchLink = "=\"" + currentUrlPrefix.toLowerCase();
                        absoluteLink = "=\"" + urlexport.toString();
                        if (textToSend.toLowerCase().indexOf(searchLink) > -1) {
                            textToSend = textToSend.replaceAll(searchLink, absoluteLink);
                        }
                        searchLink = "='" + currentUrlPrefix.toLowerCase();
                        absoluteLink = "='" + urlexport.toString();
                        if (textToSend.toLowerCase().indexOf(searchLink) > -1) {
                            textToSend = textToSend.replaceAll(searchLink, absoluteLink);
                        }
                        searchLink = "url\\W*\\(\\W*"
                            + currentUrlPrefix.toLowerCase();
                        absoluteLink = "url("
                                + urlexport.toString();
                        if (textToSend.toLowerCase().matches("(?s)(.*"
                                + searchLink + ".*)")) {
                            textToSend = textToSend.replaceAll("(?s)("
                                + searchLink + ")", absoluteLink);
                        }
                        send(toAddress, textToSend, encodingToSend);
                        // The subscriber is added to the last message record only after send
                        // returned without throwing.
                        message.addSubscriber(currentSubscriber);
                    }
                    ModuleHome.debug("Message was sent to "
                        + currentToAddress);
                } catch (StringIndexOutOfBoundsException e) {
                    // Index errors are printed to standard error, not to the module log, and the
                    // loop goes on.
                    e.printStackTrace();
                } catch (Exception e) {
                    // Other failures are logged with the address and the loop goes on with the
                    // next subscriber.
                    Exception et = new Exception(
                            "Error in sending email to subscriber "
                            + currentToAddress + ". " + e + "|" + e.getMessage());
                    ModuleHome.error(et);
                }
            }
        }
    }

    /**
     * Sending one message to one recipient
     *
     * @param toAddress email of recipient
     * @param toMessage content of message
     * @param toEncoding encoding of message
     */
    private void send(Address toAddress, String toMessage, String toEncoding)
            throws Exception {

        // The check runs on the address's string form, which can include the display name, and
        // needs an "@" and a "." somewhere in it.
        if ((toAddress.toString().indexOf("@") == -1)
            || (toAddress.toString().indexOf(".") == -1)) {
            throw new Exception(
                    "Error in sending email,Unknown recipient email address: "
                    + toAddress);
        }

        // create mail
        CmsHtmlMail theMail = new CmsHtmlMail();
        // The per-recipient charset is set on the mail before the text, and the same text goes out
        // as both the HTML part and the plain text part.
        theMail.setCharset(toEncoding);
        String mailTo = toAddress.toString();
        // The address is turned back into a string and parsed again through
        // createInternetAddresses to get the recipient list.
        theMail.setTo(createInternetAddresses(mailTo));
        theMail.setFrom(getEmailFrom(),getNameFrom());
        theMail.setSubject(getSubject());
        theMail.setHtmlMsg(toMessage);
        theMail.setTextMsg(toMessage);
        theMail.send();
    }

    /**
     * Returns a list of <code>InternetAddresses</code> for the given recipients.<p>
     *
     * The given String can contain multiple (";" separated) recipients.<p>
     *
     * @param mailAddresses the recipients to create InternetAddresses for
     * @return a list of <code>InternetAddresses</code> for the given recipients
     * @throws AddressException in case illegal recipients are given in mailAddresses
     */
    protected List createInternetAddresses(String mailAddresses) throws AddressException {

        if (CmsStringUtil.isNotEmpty(mailAddresses)) {

            StringTokenizer tokenizer = new StringTokenizer(mailAddresses, ";");
            List addresses = new ArrayList(tokenizer.countTokens());

            while (tokenizer.hasMoreTokens()) {
                InternetAddress address = new InternetAddress(tokenizer.nextToken());
                addresses.add(address);
            }

            return addresses;

        } else {
            return Collections.EMPTY_LIST;
        }
    }

    /**
     * Used for log messages. Prints values of category, emailFrom, page, subject
     * and emailTest
     */
    public String toString() {
        // category is null for test sends, and in multi-category sends when the last id was
        // unknown, so the category name is left out then.
        if(category == null) {
            return "{" + "emailFrom=" + getEmailFrom() + ";" + "page=" + getPagePath() + ";"
                    + "subject=" + getSubject() + ";" + "emailTest=" + getEmailTest() + "}";
        }
        return "{" + "category=" + getCategory().getName() + ";" + "emailFrom="
                + getEmailFrom() + ";" + "page=" + getPagePath() + ";" + "subject="
                + getSubject() + ";" + "emailTest=" + getEmailTest() + "}";
    }

    /**
     * Returns the category of message
     * @return category to start sending
     */
    public Category getCategory() {
        // Set by prepare; null for test sends.
        return category;
    }

    /**
     * Returns the sender's email
     * @return eMailFrom
     */
    public String getEmailFrom() {
        return emailFrom;
    }

    /**
     * Returns the test's email
     * @return testEmail
     */
    public String getEmailTest() {
        // Blank or null in a real send, and that blank value is what makes run skip the test copy.
        return emailTest;
    }

    /**
     * Returns the encoding of message
     * @return encoding encoding of message
     */
    public String getEncoding() {
        // Either the page's encoding or the default encoding, chosen in prepare.
        return encoding;
    }

    /**
     * Returns path to message page
     * @return path to message page
     */
    public String getPagePath() {
        // Stays "" when the message text was given directly.
        return pagePath;
    }

    /**
     * Returns the subject of message
     * @return subject
     */
    public String getSubject() {
        return subject;
    }

    /**
     * Returns the sender's name
     * @return nameFrom
     */
    public String getNameFrom() {
        // May be blank, in which case sender-name placeholders are removed.
        return nameFrom;
    }

    /**
     * Returns the test's name
     * @return nameTest
     */
    public String getNameTest() {
        // Never null after prepare, since a blank test name is stored as "".
        return nameTest;
    }
}
