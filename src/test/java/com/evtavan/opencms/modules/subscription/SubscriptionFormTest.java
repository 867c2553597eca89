/*
 * Drives the subscription module end to end through the host's form page: each test calls it with
 * get, compares the plain-text answer with a label, then checks the received mails and the
 * subscribers and categories read back over the CmsObject. subscribe is the shared first step: it
 * requests a subscription and cuts the confirm query, key included, out of the mailed link, which
 * tests then replay with extra profile parameters. Mails are looked up by index and subscribers
 * counted from zero, so every test relies on setUp leaving no mails or subscribers from an earlier
 * test.
 */
package com.evtavan.opencms.modules.subscription;

import static com.evtavan.opencms.modules.subscription.HostSupport.body;
import static com.evtavan.opencms.modules.subscription.HostSupport.encoded;
import static com.evtavan.opencms.modules.subscription.HostSupport.get;
import static com.evtavan.opencms.modules.subscription.HostSupport.label;
import static com.evtavan.opencms.modules.subscription.HostSupport.mails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtavan.opencms.modules.subscription.engine.Subscription;
import com.evtavan.opencms.modules.subscription.om.Category;
import com.evtavan.opencms.modules.subscription.om.Subscriber;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opencms.file.CmsObject;

class SubscriptionFormTest {

    /**
     * Commands are appended to this prefix, and their other parameters follow with "&".
     */
    private static final String FORM = "/opencms/form?command=";

    private CmsObject cms;

    @BeforeEach
    void setUp() throws Exception {
        // The returned CmsObject lets the tests create and read subscribers and categories
        // directly, bypassing the form.
        cms = HostSupport.start();
    }

    /** Subscribes over the form and answers the confirmation link's query from the mail. */
    private String subscribe(String email) throws Exception {
        int before = mails(0).length;
        assertEquals(label("notification"), get(FORM + "subscribe&email=" + encoded(email)));
        // Asking for one mail more than before and taking index before picks the mail this request
        // caused; with no earlier mails that is mails(1)[0].
        MimeMessage mail = mails(before + 1)[before];
        // Pattern.quote keeps the encoded address literal, so characters such as "+" or "$" cannot
        // act as regex operators; the key is one run of word characters, and the group starts at
        // "command=", so callers put "/opencms/form?" in front.
        Matcher link = Pattern.compile("http://localhost:8080/opencms/form\\?(command=confirm&email=" + Pattern.quote(encoded(email)) + "&key=\\w+)").matcher(body(mail));
        // The mail body is the failure message, so a link that does not match shows what was
        // actually sent.
        assertTrue(link.find(), body(mail));
        return link.group(1);
    }

    @Test
    void subscribeMailsTheConfirmationLinkOfAnInactiveSubscriber() throws Exception {
        subscribe("ann@example.org");
        MimeMessage mail = mails(1)[0];
        assertEquals("Confirm your subscription", mail.getSubject());
        assertEquals("newsletter@localhost.localdomain", ((InternetAddress)mail.getFrom()[0]).getAddress());
        assertEquals("ann@example.org", mail.getAllRecipients()[0].toString());
        Subscriber ann = Subscriber.get(cms, "ann@example.org");
        assertFalse(ann.isConfirmed());
        assertFalse(ann.isActive());

        // A second subscribe for the same address still mails a link but must not add a second
        // subscriber.
        subscribe("ann@example.org");
        assertEquals(1, Subscriber.findAll(cms).size());
        // %20 makes the address a single space, which the form refuses.
        assertEquals(label("incorrectunsubscribe"), get(FORM + "subscribe&email=%20"));
    }

    @Test
    void confirmByTheMailedLinkSavesProfileAndCategories() throws Exception {
        int news = Category.add(cms, "news", "").getId();
        int offers = Category.add(cms, "offers", "").getId();
        String query = subscribe("ann@example.org");
        // Repeating the category parameter passes both ids in one request.
        assertEquals(label("profileupdated"), get("/opencms/form?" + query + "&name=Ann&surname=Lee&description=d&organization=o"
            + "&address=a&zipcode=z&location=l&category=" + news + "&category=" + offers));
        Subscriber ann = Subscriber.get(cms, "ann@example.org");
        assertTrue(ann.isConfirmed());
        assertTrue(ann.isActive());
        assertNull(ann.getUnsubscribedDate());
        assertEquals("Ann Lee d o a z l", String.join(" ", ann.getName(), ann.getSurname(), ann.getDescription(), ann.getOrganization(),
            ann.getAddress(), ann.getZipcode(), ann.getLocation()));
        assertEquals(2, ann.getCategories().size());
        assertTrue(Category.get(cms, news).hasSubscriber(ann));

        // Replaying the same query with no profile or categories is accepted again, so the key
        // stays usable; with no category the subscriber is kept confirmed but made inactive and
        // dated as unsubscribed.
        assertEquals(label("profileupdated"), get("/opencms/form?" + query));
        ann = Subscriber.get(cms, "ann@example.org");
        assertTrue(ann.isConfirmed());
        assertFalse(ann.isActive());
        assertNotNull(ann.getUnsubscribedDate());
        assertEquals(0, ann.getCategories().size());

        // Appending a category to the fresh query makes the subscriber active, and the address
        // with "+" and "$" survives encoding both ways.
        assertEquals(label("profileupdated"), get("/opencms/form?" + subscribe("a+b$c@example.org") + "&category=" + news));
        assertTrue(Subscriber.get(cms, "a+b$c@example.org").isActive());
    }

    @Test
    void confirmWithAWrongKeyOrEmailChangesNothing() throws Exception {
        String query = subscribe("ann@example.org");
        Subscriber.add(cms, "bob@example.org", "", "", "", "", "", "", "", false, 0, false);
        // A valid key, but made for bob's id, so sending it with ann's address must fail like an
        // empty or made-up key.
        String key = Subscription.createKey(cms, String.valueOf(Subscriber.get(cms, "bob@example.org").getId()));
        // Four broken variants of ann's query: bob's key, an empty key, the key "nokey" and an
        // empty email.
        for (String wrong : new String[] {query.replaceFirst("key=\\w+", "key=" + key), query.replaceFirst("key=\\w+", "key="),
            query.replaceFirst("key=\\w+", "key=nokey"), query.replace("email=ann%40example.org", "email=")}) {
            // Each also carries name=Eve, which the checks below prove was not saved.
            assertEquals(label("incorrectsubscribe"), get("/opencms/form?" + wrong + "&name=Eve"));
        }
        Subscriber ann = Subscriber.get(cms, "ann@example.org");
        assertFalse(ann.isConfirmed());
        assertEquals("", ann.getName());
    }

    @Test
    void unsubscribeMailsKnownAddressesOnly() throws Exception {
        subscribe("ann@example.org");
        // The address is sent unencoded here, yet the mailed link carries it encoded as %40.
        assertEquals(label("notification"), get(FORM + "unsubscribe&email=ann@example.org"));
        MimeMessage mail = mails(2)[1];
        assertEquals("Confirm your unsubscription", mail.getSubject());
        assertTrue(body(mail).contains("http://localhost:8080/opencms/form?command=unsubscribe&email=ann%40example.org&key="), body(mail));
        subscribe("a+b$c@example.org");
        assertEquals(label("notification"), get(FORM + "unsubscribe&email=" + encoded("a+b$c@example.org")));
        // Two subscribe mails and two unsubscribe mails precede, so index 3 is the fourth.
        assertTrue(body(mails(4)[3]).contains("command=unsubscribe&email=a%2Bb%24c%40example.org&key="), body(mails(4)[3]));

        assertEquals(label("unsubscribenotfound"), get(FORM + "unsubscribe&email=nobody@example.org"));
        // mails(4) already held four mails, so the pause gives a stray fifth mail time to arrive
        // before the count is checked.
        Thread.sleep(500);
        assertEquals(4, mails(4).length);
    }

    @Test
    void createMakesAConfirmedSubscriberOnce() throws Exception {
        int news = Category.add(cms, "news", "").getId();
        // The first email value is empty and the second is bob's; the created subscriber shows the
        // non-empty one was used.
        assertEquals(label("subscribercreated"), get(FORM + "create&email=&email=bob@example.org&name=Bob&category=" + news));
        Subscriber bob = Subscriber.get(cms, "bob@example.org");
        assertTrue(bob.isConfirmed());
        assertTrue(bob.isActive());
        assertEquals("Bob", bob.getName());
        assertTrue(Category.get(cms, news).hasSubscriber(bob));

        assertEquals(label("subscriberexists"), get(FORM + "create&email=bob@example.org"));
        // With skipCheckDuplicateEmails=true the same address is created a second time, hence two
        // subscribers.
        assertEquals(label("subscribercreated"), get(FORM + "create&email=bob@example.org&skipCheckDuplicateEmails=true"));
        assertEquals(2, Subscriber.findAll(cms).size());
        assertEquals(label("emailisempty"), get(FORM + "create&email=%20"));

        // Created without a category, cy is confirmed but not active, unlike bob who was given
        // one.
        assertEquals(label("subscribercreated"), get(FORM + "create&email=cy@example.org"));
        assertTrue(Subscriber.get(cms, "cy@example.org").isConfirmed());
        assertFalse(Subscriber.get(cms, "cy@example.org").isActive());
    }

    @Test
    void blankOrUnknownCommandIsRefused() throws Exception {
        // A missing command, a blank one and an unknown one all get the same refusal.
        assertEquals(label("unknowncommand"), get("/opencms/form"));
        assertEquals(label("unknowncommand"), get(FORM + "%20"));
        assertEquals(label("unknowncommand"), get(FORM + "delete&email=ann@example.org"));
    }
}
