/*
 * Drives sending through the host's /opencms/admin endpoint and checks the mails caught by the
 * test mailbox. The tests cover test sends to a single address, parameter checks that stop a send
 * before any mail goes out, category sends with per-subscriber charset and an open counter, and
 * marking a message opened through the counter link. Page listing, encoding lookup and absolute
 * links are called directly through Pages with proxy requests from HostSupport. setUp creates two
 * categories on freshly emptied tables, and their ids are taken from the add calls, not assumed.
 */
package com.evtavan.opencms.modules.subscription;

import static com.evtavan.opencms.modules.subscription.HostSupport.MESSAGES;
import static com.evtavan.opencms.modules.subscription.HostSupport.body;
import static com.evtavan.opencms.modules.subscription.HostSupport.encoded;
import static com.evtavan.opencms.modules.subscription.HostSupport.get;
import static com.evtavan.opencms.modules.subscription.HostSupport.leaf;
import static com.evtavan.opencms.modules.subscription.HostSupport.mails;
import static com.evtavan.opencms.modules.subscription.HostSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtavan.opencms.modules.subscription.om.Category;
import com.evtavan.opencms.modules.subscription.om.Encoding;
import com.evtavan.opencms.modules.subscription.om.Keyword;
import com.evtavan.opencms.modules.subscription.om.Message;
import com.evtavan.opencms.modules.subscription.om.MessageKeywords;
import com.evtavan.opencms.modules.subscription.om.Page;
import com.evtavan.opencms.modules.subscription.om.Pages;
import com.evtavan.opencms.modules.subscription.om.Subscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opencms.file.CmsObject;

class NewsletterTest {

    private static final String NEWS = MESSAGES + "/news.html";
    /**
     * Sender part of the query, reused by every send; badSendParametersFailBeforeAnythingIsSent
     * shows a send without it is rejected.
     */
    private static final String FROM = "&emailFrom=ed@example.org&nameFrom=Ed";

    private CmsObject cms;
    private int news;
    private int offers;

    @BeforeEach
    void setUp() throws Exception {
        cms = HostSupport.start();
        news = Category.add(cms, "news", "").getId();
        offers = Category.add(cms, "offers", "").getId();
    }

    /**
     * Every admin call carries the subject Hi, so the blank-subject case builds its URL by hand.
     */
    private static String admin(String query) throws Exception {
        return get("/opencms/admin?subject=Hi" + query);
    }

    private Subscriber subscriber(String email, String name, boolean active, int... categories) throws Exception {
        // Only the email, name, active flag and categories vary; the other positional fields stay
        // fixed.
        Subscriber subscriber = Subscriber.add(cms, email, "", name, "", "", "", "", "", true, 0, active);
        for (int category : categories) {
            subscriber.addCategory(Category.get(cms, category));
        }
        return subscriber;
    }

    private static List<String> recipients(MimeMessage[] mails) throws Exception {
        List<String> result = new ArrayList<String>();
        for (MimeMessage mail : mails) {
            // Only the first recipient of each mail is taken. Sorting makes the list independent
            // of the order in which mails arrive.
            result.add(mail.getAllRecipients()[0].toString());
        }
        result.sort(null);
        return result;
    }

    @Test
    void pagesAreListedByTitleOrNameWithTheirEncoding() throws Exception {
        List<String> pages = new ArrayList<String>();
        for (Object page : Pages.findAll(cms)) {
            pages.add(((Page)page).getPageName() + "=" + ((Page)page).getPagePath());
        }
        // empty.html is absent, and news.html is listed under its Title property while the other
        // pages use their file names.
        assertEquals(List.of("News=" + NEWS, "page.jsp=" + MESSAGES + "/page.jsp", "plain.html=" + MESSAGES + "/plain.html"), pages);
        assertEquals("windows-1252", Pages.getPageEncoding(cms, NEWS));
        // plain.html has no properties file, so UTF-8 is the fallback.
        assertEquals("UTF-8", Pages.getPageEncoding(cms, MESSAGES + "/plain.html"));
        assertTrue(Pages.getPageContent(cms, request(), NEWS).contains("caf\u00e9"));
        // The page directive does not appear in the returned content, only the text after it; trim
        // drops the whitespace around that text.
        assertEquals("caf\u00e9", Pages.getPageContent(cms, request(), MESSAGES + "/page.jsp").trim());
        // The root-relative VFS path becomes absolute using the scheme, host, port and servlet
        // path answered by the proxy request.
        assertEquals("http://localhost:8080/opencms" + NEWS, Pages.getFullPagePath(cms, request(), NEWS));
    }

    @Test
    void testSendMailsOnlyTheTestAddress() throws Exception {
        // A test send goes only to emailTest. Placeholders are filled from the test and sender
        // names and addresses, and page-relative url, href and src values are made absolute.
        assertEquals("sent", admin("&page=" + NEWS + FROM + "&emailTest=tess@example.org&nameTest=Tess"));
        MimeMessage mail = mails(1)[0];
        assertEquals("tess@example.org", mail.getAllRecipients()[0].toString());
        assertEquals("Hi", mail.getSubject());
        String body = body(mail);
        assertTrue(body.contains("Hello Tess tess@example.org from Ed ed@example.org: caf\u00e9"), body);
        assertTrue(body.contains("charset=windows-1252"), body);
        assertTrue(body.contains("url(http://localhost:8080/opencms/bg.png)"), body);
        assertTrue(body.contains("href=\"http://localhost:8080/opencms/more.html\""), body);
        assertTrue(body.contains("src='http://localhost:8080/opencms/logo.png'"), body);
        // Test sends carry no open-counter image.
        assertFalse(body.contains("counter.jsp"), body);
        // With no subscriber involved, the mail part's charset follows the page's encoding
        // property.
        assertTrue(leaf(mail).getContentType().toLowerCase().contains("charset=windows-1252"));

        // Free text takes the place of a page. mails(2)[1] is the second mail overall, because
        // mails returns everything received so far.
        assertEquals("sent", admin("&text=" + encoded("plain [EMAIL]") + FROM + "&emailTest=tess@example.org"));
        assertEquals("plain tess@example.org", body(mails(2)[1]));
        // A charset declared in free text is rewritten to UTF-8, whether the value is quoted or
        // not.
        assertEquals("sent", admin("&text=" + encoded("<meta charset=\"windows-1251\">q") + FROM + "&emailTest=tess@example.org"));
        assertEquals("<meta charset=\"UTF-8\">q", body(mails(3)[2]));
        assertEquals("sent", admin("&text=" + encoded("<meta charset=windows-1251>q") + FROM + "&emailTest=tess@example.org"));
        assertEquals("<meta charset=UTF-8>q", body(mails(4)[3]));
        // The pause lets any extra mail arrive before counting, which shows that each of the four
        // sends produced exactly one mail; test sends also record no Message.
        Thread.sleep(500);
        assertEquals(4, mails(4).length);
        assertEquals(0, Message.findAll(cms).size());
    }

    @Test
    void badSendParametersFailBeforeAnythingIsSent() throws Exception {
        // One inactive subscriber in offers makes the category exist with nobody to send to.
        subscriber("cy@example.org", "Cy", false, offers);
        String test = "&emailTest=tess@example.org";
        // Each request breaks one input and expects its error text back as the body. Here the
        // subject is a single space, which counts as missing.
        assertEquals("Subject does not exists!", get("/opencms/admin?subject=%20&text=t" + FROM + test));
        assertEquals("Sender does not exists!", admin("&text=t" + test));
        // An address without a domain is rejected, and the rejected value ends the error text.
        assertTrue(admin("&text=t&emailFrom=ed" + test).endsWith("Unknown sender email address: ed"));
        assertEquals("Test email does not exists!", admin("&text=t" + FROM));
        assertTrue(admin("&text=t" + FROM + "&emailTest=tess").endsWith("Unknown test email address: tess"));
        assertEquals("Message text does not exists!", admin("&text=%20" + FROM + test));
        // Without emailTest a category is required; an unknown id gets its own text before any
        // subscriber check.
        assertEquals("Category does not exists!", admin("&text=t" + FROM + "&category=999"));
        assertEquals("No active subscribers found in category offers", admin("&text=t" + FROM + "&category=" + offers));
        // With several unknown ids, the text names no category.
        assertEquals("No active subscribers found in categories", admin("&text=t" + FROM + "&category=998&category=999"));
        // The pause gives late mails time to land, since mails(0) itself need not wait.
        Thread.sleep(500);
        assertEquals(0, mails(0).length);
        assertEquals(0, Message.findAll(cms).size());
    }

    @Test
    void sendToACategoryMailsEachActiveSubscriberAndRecordsTheMessage() throws Exception {
        // Setup: one named subscriber in both categories with ISO-8859-1, one unnamed subscriber
        // in news only, and one inactive subscriber in news.
        Subscriber ann = subscriber("ann@example.org", "Ann", true, news, offers);
        Encoding latin = Encoding.add(cms, "ISO-8859-1", "");
        ann.setEncoding(latin);
        ann.save();
        subscriber("bob@example.org", "", true, news);
        subscriber("cy@example.org", "Cy", false, news);

        assertEquals("sent", admin("&page=" + NEWS + FROM + "&category=" + news));
        MimeMessage[] mails = mails(2);
        // A named subscriber appears as name plus bracketed address, an unnamed one as the bare
        // address; the inactive subscriber gets nothing.
        assertEquals(List.of("Ann <ann@example.org>", "bob@example.org"), recipients(mails));
        MimeMessage toAnn = mails[0].getAllRecipients()[0].toString().contains("ann") ? mails[0] : mails[1];
        // The subscriber's own encoding overrides the page's windows-1252.
        assertTrue(leaf(toAnn).getContentType().toLowerCase().contains("charset=iso-8859-1"));
        String body = body(toAnn);
        assertTrue(body.contains("Hello Ann ann@example.org from Ed ed@example.org: caf\u00e9"), body);
        assertTrue(body.contains("href=\"http://localhost:8080/opencms/more.html\""), body);
        Message message = (Message)Message.findAll(cms).get(0);
        // Category sends append a counter image whose URL carries the stored message id and a key.
        assertTrue(body.contains("<img src='http://localhost:8080/opencms/system/modules/com.evtavan.opencms.modules.subscription/elements/counter.jsp?mid="
            + message.getId() + "&key="), body);
        // The message is recorded with a sent time and with the category it went to.
        assertTrue(message.getSentDt() != null && message.getCategory().getId() == news);
        // The pause gives recipient records time to be written before they are counted; both
        // active subscribers are expected.
        Thread.sleep(500);
        assertEquals(2, message.getSubscribers().size());

        // A send to two categories still mails the subscriber who is in both only once, so the
        // running total goes from two to four.
        assertEquals("sent", admin("&text=t" + FROM + "&category=" + news + "&category=" + offers));
        Thread.sleep(500);
        assertEquals(4, mails(4).length);
        assertEquals(List.of("Ann <ann@example.org>", "Ann <ann@example.org>", "bob@example.org", "bob@example.org"), recipients(mails(4)));
    }

    @Test
    void openingTheCounterLinkMarksTheMessageOpened() throws Exception {
        subscriber("ann@example.org", "Ann", true, news);
        assertEquals("sent", admin("&page=" + NEWS + FROM + "&category=" + news));
        // Group 1 is the path and query without scheme and host, so it can be passed to get; group
        // 2 is the message id.
        Matcher counter = Pattern.compile("http://localhost:8080(/opencms/\\S+counter\\.jsp\\?mid=(\\d+)&key=\\w+)").matcher(body(mails(1)[0]));
        assertTrue(counter.find());
        Thread.sleep(500);
        // Read after a pause so that the message row exists.
        Message message = Message.get(cms, Integer.parseInt(counter.group(2)));
        get(counter.group(1).replaceFirst("key=\\w+", "key=wrong"));
        get(counter.group(1).replaceFirst("mid=\\d+", "mid=x"));
        // A wrong key and a non-numeric id both leave the message unopened; the bodies of those
        // requests are ignored.
        assertEquals(0, message.getOpenedSubscribers().size());
        get(counter.group(1));
        // Only the untouched link marks the message opened, and it is seen from both the message
        // and the subscriber side.
        assertEquals(1, message.getOpenedSubscribers().size());
        assertEquals(1, Subscriber.get(cms, "ann@example.org").getOpenedMessages().size());
    }

    @Test
    void keywordsMatchWhatTheMailerReplaces() {
        // Four keywords, the same number as the placeholders in news.html.
        assertEquals(4, MessageKeywords.getAll().size());
        for (Object each : MessageKeywords.getAll()) {
            Keyword keyword = (Keyword)each;
            // Lookup by id ignores case: the lower-cased id finds the same keyword.
            assertEquals(keyword, MessageKeywords.get(keyword.getId().toLowerCase()));
            // Each pattern, used as a regex, matches exactly its own id and leaves the surrounding
            // text intact.
            assertEquals("a v b", ("a " + keyword.getId() + " b").replaceAll(keyword.getPattern(), "v"));
        }
        assertEquals(Keyword.TYPE_SENDER, MessageKeywords.get("[FROM_NAME]").getType());
        // An unknown id throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> MessageKeywords.get("[PHONE]"));
    }
}
