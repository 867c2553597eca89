/*
 * Exercises the module's record classes directly against the database: categories, encodings,
 * subscribers and messages with their links. It also covers the request-driven filters for
 * subscribers and messages, and the date and text helpers those filters rely on. Each test starts
 * from emptied tables through HostSupport.start and creates its data with add. Most checks reread
 * through get or findAll, so stored state is asserted rather than the in-memory object. The tests
 * pin down the cascades: deleting a category removes its messages and subscriber links, deleting
 * an encoding removes its subscribers, and deleting a subscriber or message removes its link rows.
 */
package com.evtavan.opencms.modules.subscription;

import static com.evtavan.opencms.modules.subscription.HostSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.evtavan.opencms.modules.subscription.engine.Subscription;
import com.evtavan.opencms.modules.subscription.om.Category;
import com.evtavan.opencms.modules.subscription.om.Encoding;
import com.evtavan.opencms.modules.subscription.om.Message;
import com.evtavan.opencms.modules.subscription.om.NamedEntry;
import com.evtavan.opencms.modules.subscription.om.Subscriber;
import com.evtavan.opencms.modules.subscription.util.FormatUtils;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opencms.file.CmsObject;

class RecordsTest {

    private CmsObject cms;

    @BeforeEach
    void setUp() throws Exception {
        cms = HostSupport.start();
    }

    /**
     * Subscribers are named by email and everything else by getName, so one helper serves
     * categories, encodings and messages. List order is kept so that callers can assert ordering.
     */
    private static List<String> names(List<?> entries) {
        List<String> names = new ArrayList<String>();
        for (Object entry : entries) {
            names.add(entry instanceof Subscriber ? ((Subscriber)entry).getEmail() : ((NamedEntry)entry).getName());
        }
        return names;
    }

    private Subscriber subscriber(String email, boolean active, Category... categories) throws Exception {
        // Only the email, active flag and categories vary; the other fields stay fixed.
        Subscriber subscriber = Subscriber.add(cms, email, "", "", "", "", "", "", "", true, 0, active);
        for (Category category : categories) {
            subscriber.addCategory(category);
        }
        return subscriber;
    }

    private Message message(Category category, String sent) throws Exception {
        // The subject is "s " plus the date string, which is what names reads back for messages.
        Message message = Message.add(cms, category, "s " + sent, "ed@example.org", "", "text");
        // The sent date is parsed as day.month.year at local midnight and saved, since the message
        // filters select on it.
        message.setSentDt(new SimpleDateFormat("dd.MM.yyyy").parse(sent));
        message.save();
        return message;
    }

    @Test
    void categoriesKeepSubscribersAndMessagesAndDeleteThem() throws Exception {
        Category news = Category.add(cms, "news", "daily");
        Category offers = Category.add(cms, "offers", "");
        assertEquals("daily", Category.get(cms, news.getId()).getDescription());
        assertEquals(offers.getId(), Category.get(cms, "offers").getId());
        assertEquals(List.of("news", "offers"), names(Category.findAll(cms)));
        offers.setName("deals");
        offers.setDescription("weekly");
        // After save, the category is found under its new name, and the old name finds nothing.
        offers.save();
        assertEquals("weekly", Category.get(cms, "deals").getDescription());
        assertNull(Category.get(cms, "offers"));

        Subscriber ann = subscriber("ann@example.org", true);
        // Links are made from both the category side and the subscriber side, then the category is
        // reread so that its lists come from the database.
        news.addSubscriber(ann);
        subscriber("bob@example.org", false, news);
        news = Category.get(cms, news.getId());
        assertEquals(List.of("ann@example.org", "bob@example.org"), names(news.getSubscribers()));
        // The active list leaves out the inactive subscriber.
        assertEquals(List.of("ann@example.org"), names(news.getActiveSubscribers()));
        assertTrue(news.hasSubscriber(ann));
        assertFalse(Category.get(cms, "deals").hasSubscriber(ann));
        Message sent = message(news, "01.01.2026");
        assertEquals(List.of(sent.getId()), List.of(((Message)news.getMessages().get(0)).getId()));

        // Deleting by an unknown id or name does nothing and does not throw.
        Category.delete(cms, 999);
        Category.delete(cms, "nothing");
        Category.delete(cms, news.getId());
        Category.delete(cms, "deals");
        // Deleting the categories cascades: their message is gone, and the subscriber survives
        // with no category links.
        assertEquals(0, Category.findAll(cms).size());
        assertNull(Message.get(cms, sent.getId()));
        assertEquals(0, Subscriber.get(cms, "ann@example.org").getCategories().size());
    }

    @Test
    void encodingsAreSavedAndTakeTheirSubscribersWithThem() throws Exception {
        Encoding latin = Encoding.add(cms, "ISO-8859-1", "latin");
        Encoding utf = Encoding.add(cms, "UTF-8", "");
        // The description is checked on a reread copy, not on the object returned by add.
        assertEquals("latin", Encoding.get(cms, latin.getId()).getDescription());
        assertEquals(utf.getId(), Encoding.get(cms, "UTF-8").getId());
        utf.setDescription("unicode");
        utf.save();
        assertEquals("unicode", Encoding.get(cms, utf.getId()).getDescription());
        assertEquals(List.of("ISO-8859-1", "UTF-8"), names(Encoding.findAll(cms)));

        Subscriber ann = subscriber("ann@example.org", true, Category.add(cms, "news", ""));
        ann.setEncoding(latin);
        ann.save();
        Subscriber bob = subscriber("bob@example.org", true);
        bob.setEncoding(utf);
        bob.save();
        assertEquals("ISO-8859-1", Subscriber.get(cms, "ann@example.org").getEncoding().getName());

        // Deleting an unknown encoding does nothing and does not throw.
        Encoding.delete(cms, 999);
        Encoding.delete(cms, "none");
        Encoding.delete(cms, latin.getId());
        // Deleting an encoding deletes the subscribers that use it, together with their category
        // links.
        assertNull(Subscriber.get(cms, "ann@example.org"));
        assertEquals(0, Category.get(cms, "news").getSubscribers().size());
        Encoding.delete(cms, "UTF-8");
        assertEquals(0, Encoding.findAll(cms).size());
        // Removing the last encoding also removes the remaining subscriber, leaving none.
        assertEquals(0, Subscriber.findAll(cms).size());
    }

    @Test
    void subscribersAreFoundEditedLinkedAndDeleted() throws Exception {
        Category news = Category.add(cms, "news", "");
        Category offers = Category.add(cms, "offers", "");
        Subscriber ann = Subscriber.add(cms, "ann@example.org", "Lee", "Ann", "", "", "", "", "", true, 0, true);
        // A second active subscriber with the same email fails, and so does a blank email.
        assertThrows(Exception.class, () -> Subscriber.add(cms, "ann@example.org", "", "", "", "", "", "", "", true, 0, true));
        assertThrows(Exception.class, () -> Subscriber.add(cms, " ", "", "", "", "", "", "", "", true, 0, true));
        // Through this longer overload, an inactive row with an email already in use is accepted,
        // which is why findAll later counts three.
        Subscriber.add(cms, "ann@example.org", "", "Twin", "", "", "", "", "", false, 0, false, false);
        Date gone = new SimpleDateFormat("dd.MM.yyyy").parse("05.05.2025");
        // This overload also takes an unsubscribe date, which is read back unchanged.
        Subscriber bob = Subscriber.add(cms, "bob@example.org", "", "Bob", "", "", "", "", "", true, 0, false, gone, true);
        assertEquals(gone, bob.getUnsubscribedDate());
        assertEquals(3, Subscriber.findAll(cms).size());
        assertEquals("Bob", Subscriber.get(cms, bob.getId()).getName());
        // A key built by Subscription.createKey from the id string finds the subscriber; an
        // unknown key gives null.
        assertEquals(bob.getId(), Subscriber.getByKey(cms, Subscription.createKey(cms, String.valueOf(bob.getId()))).getId());
        assertNull(Subscriber.getByKey(cms, "nokey"));
        // getBy matches columns and values pairwise, with values as strings. Here ACTIVE 0 selects
        // the inactive row that shares the first subscriber's email.
        assertEquals(List.of("Twin"), List.of(((Subscriber)Subscriber.getBy(cms, new String[] {"EMAIL", "ACTIVE"},
            new String[] {"ann@example.org", "0"}).get(0)).getName()));

        bob.setEmail("ann@example.org");
        // Saving an email already held by an active subscriber fails, yet the same object can
        // still be corrected and saved.
        assertThrows(Exception.class, bob::save);
        bob.setEmail("bobby@example.org");
        bob.setLocation("Riga");
        bob.save();
        assertEquals("Riga", Subscriber.get(cms, "bobby@example.org").getLocation());

        ann.addCategory(news);
        ann.addCategory(offers);
        // Adding the same category a second time keeps a single link, so the count is 2.
        ann.addCategory(news);
        assertEquals(2, Subscriber.get(cms, ann.getId()).getCategories().size());
        ann.removeCategory(news);
        assertEquals(List.of("offers"), names(Subscriber.get(cms, ann.getId()).getCategories()));
        // removeCategories also clears the in-memory list, since the next check reads the object
        // without rereading it.
        ann.removeCategories(cms);
        assertEquals(0, ann.getCategories().size());

        Message message = message(news, "01.01.2026");
        message.addSubscriber(ann);
        message.addSubscriber(bob);
        // A recipient link counts as a message but not as an opened one until openMessage records
        // it.
        assertEquals(1, ann.getMessages().size());
        assertEquals(0, ann.getOpenedMessages().size());
        ann.openMessage(message);
        assertEquals(1, ann.getOpenedMessages().size());

        // Subscribers can be deleted by id or by email, and an unknown email is silently ignored.
        // The message survives with no recipients.
        Subscriber.delete(cms, ann.getId());
        Subscriber.delete(cms, "bobby@example.org");
        Subscriber.delete(cms, "nobody@example.org");
        assertNull(Subscriber.get(cms, ann.getId()));
        // The one row left is the inactive row sharing the first email.
        assertEquals(1, Subscriber.findAll(cms).size());
        assertEquals(0, Message.get(cms, message.getId()).getSubscribers().size());
    }

    @Test
    void subscriberFiltersSelectByCategoryDateAndLimit() throws Exception {
        Category news = Category.add(cms, "news", "");
        subscriber("ann@example.org", true, news);
        subscriber("bob@example.org", true);
        subscriber("cy@example.org", false, news);
        // Today and tomorrow as day.month.year strings. Tomorrow needs two incDay calls, because
        // from midnight one call only reaches the last millisecond of the same day, as
        // helpersOfTheFilters shows.
        String today = new SimpleDateFormat("dd.MM.yyyy").format(new Date());
        String tomorrow = new SimpleDateFormat("dd.MM.yyyy").format(FormatUtils.incDay(FormatUtils.incDay(new Date())));
        String id = String.valueOf(news.getId());

        // An empty request applies no filter.
        assertEquals(3, Subscriber.findAllFiltered(cms, request()).size());
        assertEquals(List.of("ann@example.org", "cy@example.org"), names(Subscriber.findAllFiltered(cms, request("category", id))).stream().sorted().toList());
        // A range from today to today includes today's rows, so dateTo must reach to the end of
        // that day.
        assertEquals(2, Subscriber.findAllFiltered(cms, request("category", id, "dateFrom", today, "dateTo", today)).size());
        assertEquals(0, Subscriber.findAllFiltered(cms, request("category", id, "dateFrom", tomorrow)).size());
        // limitFrom skips rows: skipping 1 of the two news subscribers leaves one.
        assertEquals(1, Subscriber.findAllFiltered(cms, request("category", id, "dateTo", today, "limitFrom", "1", "limitTo", "5")).size());
        assertEquals(3, Subscriber.findAllFiltered(cms, request("dateFrom", today, "dateTo", today)).size());
        assertEquals(0, Subscriber.findAllFiltered(cms, request("dateFrom", tomorrow, "limitFrom", "0", "limitTo", "5")).size());
        assertEquals(2, Subscriber.findAllFiltered(cms, request("limitFrom", "0", "limitTo", "2")).size());
        // limitTo alone applies no limit, and neither does limitFrom alone, as the message filters
        // show.
        assertEquals(3, Subscriber.findAllFiltered(cms, request("limitTo", "1")).size());
        // A day of 32 is rejected rather than rolled into the next month, so date parsing is
        // strict.
        assertThrows(ParseException.class, () -> Subscriber.findAllFiltered(cms, request("dateFrom", "32.01.2026")));
        assertThrows(NumberFormatException.class, () -> Subscriber.findAllFiltered(cms, request("limitFrom", "a", "limitTo", "2")));
        // A non-numeric category id is parsed as a number and throws.
        assertThrows(NumberFormatException.class, () -> Subscriber.findAllFiltered(cms, request("category", "x")));
    }

    @Test
    void messagesAreSavedWithTheirRecipientsAndDeleted() throws Exception {
        Category news = Category.add(cms, "news", "");
        Subscriber ann = subscriber("ann@example.org", true, news);
        Subscriber bob = subscriber("bob@example.org", true, news);
        // A blank subject or a null category is rejected.
        assertThrows(Exception.class, () -> Message.add(cms, news, " ", "ed@example.org", "", "text"));
        assertThrows(Exception.class, () -> Message.add(cms, null, "s", "ed@example.org", "", "text"));
        Message message = Message.add(cms, news, "Hi", "ed@example.org", "/page.html", "text");
        // A new message starts with STATUS_SENT.
        assertEquals(Message.STATUS_SENT, message.getStatusSent());
        message.setStatusSent(Message.STATUS_ERROR);
        message.setSentDt(new SimpleDateFormat("dd.MM.yyyy HH:mm").parse("02.01.2026 10:30"));
        message.save();
        Message stored = Message.get(cms, message.getId());
        assertEquals(Message.STATUS_ERROR, stored.getStatusSent());
        // The sent date keeps hours and minutes through save and reread.
        assertEquals(message.getSentDt(), stored.getSentDt());
        assertEquals("Hi", stored.getSubject());
        assertEquals(1, Message.findAll(cms).size());
        assertEquals(1, Message.findByCategory(cms, news.getId()).size());
        // Asking for an id one past the only category throws rather than returning an empty list.
        assertThrows(Exception.class, () -> Message.findByCategory(cms, news.getId() + 1));

        message.addSubscriber(ann);
        message.addSubscriber(bob);
        // A duplicate recipient link is ignored, so removing the first subscriber leaves just one.
        message.addSubscriber(bob);
        message.removeSubscriber(ann);
        assertEquals(List.of("bob@example.org"), names(Message.get(cms, message.getId()).getSubscribers()));
        bob.openMessage(message);
        assertEquals(List.of("bob@example.org"), names(message.getOpenedSubscribers()));

        Message.delete(cms, message.getId());
        assertNull(Message.get(cms, message.getId()));
        // Deleting the message also removes its opened links, as seen from the subscriber.
        assertEquals(0, bob.getOpenedMessages().size());
    }

    @Test
    void messageFiltersSelectNewestFirst() throws Exception {
        Category news = Category.add(cms, "news", "");
        Category offers = Category.add(cms, "offers", "");
        // Three messages on consecutive days, with the middle one in offers.
        message(news, "01.01.2026");
        message(offers, "02.01.2026");
        message(news, "03.01.2026");
        String id = String.valueOf(news.getId());

        // Results are sorted newest sent date first.
        assertEquals(List.of("s 03.01.2026", "s 02.01.2026", "s 01.01.2026"), names(Message.findAllFiltered(cms, request())));
        assertEquals(List.of("s 03.01.2026", "s 01.01.2026"), names(Message.findAllFiltered(cms, request("category", id))));
        // dateFrom includes its whole day. The second day has no news message, so only the third
        // day's message qualifies.
        assertEquals(List.of("s 03.01.2026"), names(Message.findAllFiltered(cms, request("category", id, "dateFrom", "02.01.2026"))));
        // dateTo includes its whole day. With the second day as the limit, only the first day's
        // news message is left.
        assertEquals(List.of("s 01.01.2026"), names(Message.findAllFiltered(cms, request("category", id, "dateTo", "02.01.2026"))));
        assertEquals(List.of("s 02.01.2026"), names(Message.findAllFiltered(cms, request("dateFrom", "02.01.2026", "dateTo", "02.01.2026"))));
        assertEquals(List.of("s 03.01.2026"), names(Message.findAllFiltered(cms, request("category", id, "limitFrom", "0", "limitTo", "1"))));
        assertEquals(List.of("s 02.01.2026", "s 01.01.2026"), names(Message.findAllFiltered(cms, request("limitFrom", "1", "limitTo", "5"))));
        assertEquals(3, Message.findAllFiltered(cms, request("limitFrom", "1")).size());
        // Only the day.month.year form parses.
        assertThrows(ParseException.class, () -> Message.findAllFiltered(cms, request("dateTo", "2026-01-02")));
        assertThrows(NumberFormatException.class, () -> Message.findAllFiltered(cms, request("limitFrom", "0", "limitTo", "many")));
    }

    @Test
    void helpersOfTheFilters() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(FormatUtils.DEF_DATE_TIME_FORMAT + ":ss.SSS");
        // From midnight, incDay yields the last millisecond of the same day, which is why a single
        // call does not reach tomorrow.
        assertEquals("02.01.2026 23:59:59.999", format.format(FormatUtils.incDay(format.parse("02.01.2026 00:00:00.000"))));
        assertEquals("02.01.2026", FormatUtils.getDateFormat(FormatUtils.DEF_DATE_FORMAT).format(format.parse("02.01.2026 10:00:00.000")));
        // Null, empty and whitespace-only strings are blank; text with whitespace around a letter
        // is not.
        assertTrue(TextUtils.isBlank(null) && TextUtils.isBlank("") && TextUtils.isBlank(" \t"));
        assertFalse(TextUtils.isBlank(" a "));
    }
}
