/*
 * Runs the subscriber workflow behind a public form. doCommand reads the command parameter and
 * hands the request to subscribe, confirm, unsubscribe or create. Subscribe and unsubscribe look
 * the subscriber up by e-mail and mail a link that carries the e-mail and a key, which createKey
 * has the database compute as the MD5 of the subscriber id; subscribe first adds an unknown
 * address. Confirm finds the subscriber by the key parameter, checks the e-mail, replaces
 * categories and profile fields and saves, while create adds a confirmed subscriber directly. Each
 * handler returns a localized message from getLabel, which caches one CmsMessages bundle per
 * locale in a shared map.
 */
package com.evtavan.opencms.modules.subscription.engine;

import com.evtavan.opencms.modules.subscription.ModuleHome;
import com.evtavan.opencms.modules.subscription.om.Category;
import com.evtavan.opencms.modules.subscription.om.Subscriber;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.opencms.file.CmsObject;
import org.opencms.i18n.CmsMessages;
import org.opencms.main.OpenCms;

/**
 *
 * This class contains methods for subscription maintenance.  
 * 
 */
public class Subscription {

    /**
     * doCommand compares command names with equalsIgnoreCase, so "Subscribe" selects the same
     * branch as "subscribe".
     */
    public static String COMMAND_SUBSCRIBE = new String("subscribe");

    public static String COMMAND_CONFIRM = new String("confirm");

    public static String COMMAND_CREATE = new String("create");

    public static String COMMAND_UNSUBSCRIBE = new String("unsubscribe");

    /**
     * Template for the unsubscribe link: doUnsubscribe puts the URL in place of [LINK] and the
     * configured text in place of [LINKTEXT].
     */
    private static String SUBSCRIPTION_LINK = "<br><a href='[LINK]'>[LINKTEXT]</a>";

    /**
     * SQL handed to ModuleHome.getSqlCommand under the name CREATE_MD5_KEY; its one placeholder
     * takes the text to hash, and createKey reads the hash from the first column.
     */
    private static String CREATE_MD5_KEY = "select MD5(?)";

    /**
     * Locale-keyed cache of message bundles shared by all requests; the synchronized wrapper makes
     * each single get or put atomic.
     */
    private static final Map m_messages = Collections.synchronizedMap(new HashMap());

    /**
     * Returns the label from properties.
     * @param cms the initialized CmsObject. 
     * @param label the identification of label.
     * @return the label from properties.
     * @throws Exception if something goes wrong.
     */
    public static String getLabel(CmsObject cms, String label) throws Exception {
        Locale loc = cms.getRequestContext().getLocale();
        // A bundle is loaded from the workplace manager only when none is cached for the locale;
        // after that, later calls reuse the cached one.
        CmsMessages messages = (CmsMessages) m_messages.get(loc);
        if (m_messages.get(loc) == null) {
            messages = OpenCms.getWorkplaceManager().getMessages(loc);
            m_messages.put(loc, messages);
        }
        return messages.key(label);
    }

    /**
     * Create MD5 hash string from original unencrypted string.
     * @param cms the initialized CmsObject. 
     * @param decyptedKey the original unencrypted string.
     * @return created MD5 hash string.
     * @throws Exception if something goes wrong.
     */
    public static String createKey(CmsObject cms, String decyptedKey) throws Exception {
        String result = null;
        // The connection is taken before the try, so if acquiring it fails nothing is released.
        // Once it is acquired, the finally block releases the connection, statement and result set
        // even when the query throws.
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            // The SQL text comes from ModuleHome by name. A forward-only, read-only cursor is
            // enough because only the first row is read.
            st =
                cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { CREATE_MD5_KEY }, Subscription.class, new String[] { "CREATE_MD5_KEY" }),
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            st.setString(1, decyptedKey);
            rs = st.executeQuery();
            // With no row, the result stays null and the caller gets null as the key.
            if (rs.next())
                result = rs.getString(1);

        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }
        return result;
    }

    /**
     * Run subscription command.
     * @param cms the initialized CmsObject. 
     * @param request servlet request.
     * @return the label from properties if process complete successfully, 
     * otherwise - returns error message.
     * @throws Exception if something goes wrong.
     */
    public static String doCommand(CmsObject cms, HttpServletRequest request) throws Exception {
        String result = null;
        String command = request.getParameter(FormParameter.ID_COMMAND);
        // A missing or blank command is logged and thrown. The handlers, by contrast, turn their
        // own failures into the returned message.
        if (TextUtils.isBlank(command)) {
            Exception e = new Exception(getLabel(cms, "subscription.msg.unknowncommand"));
            ModuleHome.error("[" + Subscription.class.getName() + "] ", e);
            throw e;
        }
        // Example: command=CONFIRM reaches doConfirm because the match ignores case. Any value not
        // listed here ends in the same unknown-command exception as a blank one.
        if (command.equalsIgnoreCase(COMMAND_SUBSCRIBE)) {
            result = doSubscribe(cms, request);
        } else if (command.equalsIgnoreCase(COMMAND_CONFIRM)) {
            result = doConfirm(cms, request);
        } else if (command.equalsIgnoreCase(COMMAND_UNSUBSCRIBE)) {
            result = doUnsubscribe(cms, request);
        } else if (command.equalsIgnoreCase(COMMAND_CREATE)) {
            result = doCreate(cms, request);
        } else {
            Exception e = new Exception(getLabel(cms, "subscription.msg.unknowncommand"));
            ModuleHome.error("[" + Subscription.class.getName() + "] ", e);
            throw e;
        }

        return result;
    }

    /**
     * Do subcribing of user for notification.
     * @param cms the initialized CmsObject. 
     * @param request servlet request.
     * @return the label from properties if process complete successfully, 
     * otherwise - returns error message.
     * @throws Exception if something goes wrong.
     */
    public static String doSubscribe(CmsObject cms, HttpServletRequest request) throws Exception {
        // The success message is set first and is replaced by the exception message if any later
        // step fails.
        String result = getLabel(cms, "subscription.msg.notification");
        String email = null;
        try {
            Subscriber subscriber = null;
            email = request.getParameter(FormParameter.ID_EMAIL);

            // The blank-email error is caught below like every other failure, so its label becomes
            // the returned text rather than an exception for the caller.
            if (TextUtils.isBlank(email)) {
                Exception e = new Exception(getLabel(cms, "subscription.msg.incorrectunsubscribe"));
                ModuleHome.error("[" + Subscription.class.getName() + ".doSubscribe()] - email parameter is empty. ", e);
                throw e;
            }

            subscriber = Subscriber.get(cms, email);
            // An unknown address is added as a new subscriber with empty profile fields, false
            // flags and 0, so that a key can be made from its id.
            if (subscriber == null) {
                subscriber = Subscriber.add(cms, email, "", "", "", "", "", "", "", false, 0, false);
            }

            // Every ${subscriptionPage} placeholder in the configured message becomes a confirm
            // URL. For subscriber id 7 it reads page?command=confirm&email=<encoded
            // address>&key=<MD5 of "7">. URL encoding turns the @ of the address into %40.
            String preparedLink =
                ModuleHome
                    .getSubscriptionMsg()
                    .replaceAll(
                        "\\$\\{subscriptionPage\\}",
                        ModuleHome
                            .getSubscriptionPage()
                            + "?"
                            + FormParameter.ID_COMMAND
                            + "="
                            + COMMAND_CONFIRM
                            + "&"
                            + FormParameter.ID_EMAIL
                            + "="
                            + URLEncoder.encode(email, "UTF-8")
                            + "&key="
                            + createKey(cms, String.valueOf(subscriber.getId())));

            String subscriptionEmail = ModuleHome.getSubscriptionEmail();
            String subscriptionName = "";
            // A sender configured in the form Name <address> is split. The name keeps everything
            // before the angle bracket, trailing space included, and the address keeps only the
            // text between the brackets. Any other value is used whole as the address, and the
            // name stays empty.
            if (subscriptionEmail.matches(".+<.+>")) {
                subscriptionName = subscriptionEmail.replaceFirst("<.+>", "");
                subscriptionEmail = subscriptionEmail.replaceFirst(".+<", "").replaceFirst(">", "");
            }

            Mailer.doSendTest(cms, request, ModuleHome.getSubscribeSbj(), "", preparedLink, subscriptionEmail, subscriptionName, email, "");
        } catch (Exception e) {
            // Every failure, including the blank-email check, is logged with the address and
            // reported through the returned message rather than thrown.
            ModuleHome.error("Error subscribing e-mail address [" + email + "]", e);
            result = e.getMessage();
        }

        return result;
    }

    /**
     * Do subcriber creation.
     * @param cms the initialized CmsObject. 
     * @param request servlet request.
     * @return the label from properties if process complete successfully, 
     * otherwise - returns error message.
     * @throws Exception if something goes wrong.
     */
    public static String doCreate(CmsObject cms, HttpServletRequest request) throws Exception {
        String result = getLabel(cms, "subscription.msg.subscribercreated");
        try {
            Subscriber subscriber = null;
            String emails[] = request.getParameterValues(FormParameter.ID_EMAIL);
            String name = request.getParameter(FormParameter.ID_NAME);
            String surname = request.getParameter(FormParameter.ID_SURNAME);
            String description = request.getParameter(FormParameter.ID_DESCRIPTION);
            String organization = request.getParameter(FormParameter.ID_ORGANIZATION);
            String address = request.getParameter(FormParameter.ID_ADDRESS);
            String zipcode = request.getParameter(FormParameter.ID_ZIPCODE);
            String location = request.getParameter(FormParameter.ID_LOCATION);
            String categories[] = request.getParameterValues(FormParameter.ID_CATEGORY);

            boolean blankEmails = true;
            String s;
            String email = null;
            // Only the first non-blank e-mail value is used. Example: values " " and "b" give
            // email "b"; with no values or only blank ones, blankEmails stays true.
            for (int i = 0; emails != null && i < emails.length; i++) {
                s = emails[i];
                if (!TextUtils.isBlank(s)) {
                    blankEmails = false;
                    email = s;
                    break;
                }
            }

            if (blankEmails) {
                Exception e = new Exception(getLabel(cms, "subscription.msg.emailisempty"));
                ModuleHome.error("[" + Subscription.class.getName() + ".doConfirm()] - email parameter is empty. ", e);
                throw e;
            }

            //by default check email for duplication
            boolean checkDuplicateEmail = !"true".equalsIgnoreCase(request.getParameter(FormParameter.SKIP_CHECK_DUPLICATE_EMAILS));
            if (checkDuplicateEmail) {
                subscriber = Subscriber.get(cms, email);
                // An existing subscriber with this address stops creation with the
                // subscriberexists message.
                if (subscriber != null) {
                    Exception e = new Exception(getLabel(cms, "subscription.msg.subscriberexists"));
                    ModuleHome.error("[" + Subscription.class.getName() + ".doConfirm()] - subscriber already exist. ", e);
                    throw e;
                }
            }

            // The form fields are passed with surname ahead of name, in that order.
            subscriber =
                Subscriber.add(
                    cms,
                    email,
                    surname,
                    name,
                    description,
                    organization,
                    address,
                    zipcode,
                    location,
                    true,
                    0,
                    true,
                    null,
                    checkDuplicateEmail);

            // Category ids are parsed as integers and added in reverse request order. A
            // non-numeric id throws NumberFormatException after the subscriber has already been
            // added, and its message becomes the result.
            if (categories != null) {
                Category category;
                for (int i = categories.length - 1; i >= 0; i--) {
                    category = Category.get(cms, Integer.parseInt(categories[i]));
                    subscriber.addCategory(category);
                }
            }
            subscriber.setConfirmed(true);

            // A subscriber with no categories is saved inactive and one with at least one is saved
            // active; confirmed is set in both cases.
            if (subscriber.getCategories().size() == 0) {
                subscriber.setActive(false);
            } else {
                subscriber.setActive(true);
            }
            subscriber.save();

        } catch (NumberFormatException e) {
            // These catches only turn the exception into the returned message; they log nothing
            // themselves.
            result = e.getMessage();
        } catch (Exception e) {
            result = e.getMessage();
        }

        return result;
    }

    /**
     * Do subcriber confirmation.
     * @param cms the initialized CmsObject. 
     * @param request servlet request.
     * @return the label from properties if process complete successfully, 
     * otherwise - returns error message.
     * @throws Exception if something goes wrong.
     */
    public static String doConfirm(CmsObject cms, HttpServletRequest request) throws Exception {
        String result = getLabel(cms, "subscription.msg.profileupdated");
        try {
            Subscriber subscriber = null;
            String email = request.getParameter(FormParameter.ID_EMAIL);
            String name = request.getParameter(FormParameter.ID_NAME);
            String key = request.getParameter(FormParameter.ID_KEY);
            String surname = request.getParameter(FormParameter.ID_SURNAME);
            String description = request.getParameter(FormParameter.ID_DESCRIPTION);
            String organization = request.getParameter(FormParameter.ID_ORGANIZATION);
            String address = request.getParameter(FormParameter.ID_ADDRESS);
            String zipcode = request.getParameter(FormParameter.ID_ZIPCODE);
            String location = request.getParameter(FormParameter.ID_LOCATION);
            String categories[] = request.getParameterValues(FormParameter.ID_CATEGORY);

            // Key and e-mail must both be present. Every failed check uses the same
            // incorrectsubscribe label, so the reply does not show which check failed.
            if (TextUtils.isBlank(key)) {
                Exception e = new Exception(getLabel(cms, "subscription.msg.incorrectsubscribe"));
                ModuleHome.error("[" + Subscription.class.getName() + ".doConfirm()] - key parameter is empty. ", e);
                throw e;
            }

            if (TextUtils.isBlank(email)) {
                Exception e = new Exception(getLabel(cms, "subscription.msg.incorrectsubscribe"));
                ModuleHome.error("[" + Subscription.class.getName() + ".doConfirm()] - email parameter is empty. ", e);
                throw e;
            }

            // The subscriber is found by key, and its stored e-mail must then equal the submitted
            // one, ignoring case, so a key is accepted only together with its address.
            subscriber = Subscriber.getByKey(cms, key);
            if (subscriber == null) {
                Exception e = new Exception(getLabel(cms, "subscription.msg.incorrectsubscribe"));
                ModuleHome.error("[" + Subscription.class.getName() + ".doConfirm()] - subscriber not found. ", e);
                throw e;
            }

            if (!subscriber.getEmail().equalsIgnoreCase(email)) {
                Exception e = new Exception(getLabel(cms, "subscription.msg.incorrectsubscribe"));
                ModuleHome.error("[" + Subscription.class.getName() + ".doConfirm()] - incorrect email and key combination. ", e);
                throw e;
            }

            // Existing categories are removed before the submitted ones are added, so the request
            // replaces the whole set. Sending no category values leaves the subscriber with none.
            subscriber.removeCategories(cms);

            if (categories != null) {
                Category category;
                for (int i = categories.length - 1; i >= 0; i--) {
                    category = Category.get(cms, Integer.parseInt(categories[i]));
                    subscriber.addCategory(category);
                }
            }

            // Profile fields are overwritten with the request values. A parameter that was not
            // sent sets null, because getParameter returns null for it.
            subscriber.setDescription(description);
            subscriber.setOrganization(organization);
            subscriber.setAddress(address);
            subscriber.setZipcode(zipcode);
            subscriber.setLocation(location);

            subscriber.setName(name);
            subscriber.setSurname(surname);
            subscriber.setConfirmed(true);

            // No categories counts as unsubscribed: the subscriber becomes inactive and the
            // unsubscribe date is set to now. Otherwise it becomes active and the date is cleared.
            if (subscriber.getCategories().size() == 0) {
                subscriber.setActive(false);
                subscriber.setUnsubscribedDate(new Date());
            } else {
                subscriber.setActive(true);
                subscriber.setUnsubscribedDate(null);
            }
            subscriber.save();

        } catch (NumberFormatException e) {
            result = e.getMessage();
        } catch (Exception e) {
            result = e.getMessage();
        }

        return result;
    }

    /**
     * Do unsubcribing from notification.
     * @param cms the initialized CmsObject. 
     * @param request servlet request.
     * @return the label from properties if process complete successfully, 
     * otherwise - returns error message.
     * @throws Exception if something goes wrong.
     */
    public static String doUnsubscribe(CmsObject cms, HttpServletRequest request) throws Exception {
        String result = getLabel(cms, "subscription.msg.notification");
        try {
            Subscriber subscriber = null;
            String email = request.getParameter(FormParameter.ID_EMAIL);

            if (TextUtils.isBlank(email)) {
                Exception e = new Exception(getLabel(cms, "subscription.msg.incorrectunsubscribe"));
                ModuleHome.error("[" + Subscription.class.getName() + ".doUnsubscribe()] - email parameter is empty. ", e);
                throw e;
            }
            // An unknown address returns the unsubscribenotfound message at once, and no mail is
            // sent.
            subscriber = Subscriber.get(cms, email);
            if (subscriber == null) {
                ModuleHome.info("[" + Subscription.class.getName() + ".doUnsubscribe()] - subscriber not found to do unsubscribe!");
                return getLabel(cms, "subscription.msg.unsubscribenotfound");
            }

            // [LINK] becomes the unsubscribe page URL, carrying command=unsubscribe, the encoded
            // e-mail and the MD5 key of the subscriber id; [LINKTEXT] is filled next.
            String preparedLink =
                SUBSCRIPTION_LINK.replaceAll(
                    "\\[LINK\\]",
                    ModuleHome.getUnsubscriptionPage()
                        + "?"
                        + FormParameter.ID_COMMAND
                        + "="
                        + COMMAND_UNSUBSCRIBE
                        + "&"
                        + FormParameter.ID_EMAIL
                        + "="
                        + URLEncoder.encode(email, "UTF-8")
                        + "&key="
                        + createKey(cms, String.valueOf(subscriber.getId())));
            preparedLink = preparedLink.replaceAll("\\[LINKTEXT\\]", ModuleHome.getUnsubscriptionMsg());

            // The configured sender is passed unsplit, with an empty string where doSubscribe
            // passes the parsed name.
            Mailer.doSendTest(cms, request, ModuleHome.getUnsubscribeSbj(), "", preparedLink, ModuleHome.getSubscriptionEmail(), "", email, "");

        } catch (Exception e) {
            // Failures here are not logged by this method; only their message is returned.
            result = e.getMessage();
        }

        return result;
    }
}
