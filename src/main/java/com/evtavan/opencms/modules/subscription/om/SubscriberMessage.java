/*
 * Reads and writes rows of the table that links subscribers to messages, each row holding a
 * message id, a subscriber id and an opened flag. Every static method takes a connection from
 * ModuleHome, passes the default SQL text, this class and the constant's name to
 * ModuleHome.getSqlCommand, prepares what it returns, binds int parameters, runs it and hands
 * connection, statement and result set back to ModuleHome in a finally block. The two finders turn
 * each result row into an instance through the private constructor. Instances load their
 * Subscriber and Message only when first asked, using the CmsObject they were built with. New
 * links start unopened, and update only ever sets the flag to 1.
 */
package com.evtavan.opencms.modules.subscription.om;

import com.evtavan.opencms.modules.subscription.ModuleHome;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.opencms.file.CmsObject;

/**
 * Stores many-to-many links between subscribers and messages.
 *
 */
public class SubscriberMessage {
    /**
     * Every SQL constant below is built from this value during static initialization, which runs
     * in textual order, so it must stay declared above them or they would embed "null".
     */
    static String TABLE_NAME = "SUBSCRIPTION_SUBSCRIBER_MSG";

    /**
     * These are 1-based indexes matching the column order MESSAGEID, SUBSCRIBERID, ISOPENED in
     * every SELECT here, so changing that order in a query means changing these too.
     */
    private static int COL_MESSAGE_ID = 1;
    private static int COL_SUBSCRIBER_ID = 2;
    private static int COL_IS_OPENED = 3;
    private static String SQL_FIND_BY_SUBSCRIBER = new StringBuffer().append("SELECT MESSAGEID,SUBSCRIBERID,ISOPENED FROM ").append(TABLE_NAME).append(" WHERE SUBSCRIBERID=?").toString();
    private static String SQL_FIND_BY_MESSAGE = new StringBuffer().append("SELECT MESSAGEID,SUBSCRIBERID,ISOPENED FROM ").append(TABLE_NAME).append(" WHERE MESSAGEID=?").toString();
    /**
     * The _OPENED variants match only ISOPENED=1, the value that update writes.
     */
    private static String SQL_FIND_BY_SUBSCRIBER_OPENED = new StringBuffer().append("SELECT MESSAGEID,SUBSCRIBERID,ISOPENED FROM ").append(TABLE_NAME).append(" WHERE SUBSCRIBERID=? AND ISOPENED=1").toString();
    private static String SQL_FIND_BY_MESSAGE_OPENED = new StringBuffer().append("SELECT MESSAGEID,SUBSCRIBERID,ISOPENED FROM ").append(TABLE_NAME).append(" WHERE MESSAGEID=? AND ISOPENED=1").toString();
    private static String SQL_DELETE_BY_SUBSCRIBER = new StringBuffer().append("DELETE FROM ").append(TABLE_NAME).append(" WHERE SUBSCRIBERID=?").toString();
    private static String SQL_DELETE_BY_MESSAGE = new StringBuffer().append("DELETE FROM ").append(TABLE_NAME).append(" WHERE MESSAGEID=?").toString();
    private static String SQL_INSERT = new StringBuffer().append("INSERT INTO ").append(TABLE_NAME).append(" (MESSAGEID,SUBSCRIBERID,ISOPENED) VALUES (?,?,?)").toString();
    /**
     * The opened value is the first placeholder here and the ids follow, which is why update binds
     * 1 before messageId and subscriberId.
     */
    private static String SQL_UPDATE = new StringBuffer().append("UPDATE ").append(TABLE_NAME).append(" SET ISOPENED=? WHERE MESSAGEID=? AND SUBSCRIBERID=?").toString();
    private static String SQL_DELETE = new StringBuffer().append("DELETE FROM ").append(TABLE_NAME).append(" WHERE MESSAGEID=? AND SUBSCRIBERID=?").toString();

    private int messageId;
    private int subscriberId;
    /**
     * Stays false unless the row's ISOPENED column is above 0.
     */
    private boolean isOpened = false;
    /**
     * Both cached references stay null until their getter is first called.
     */
    private Message message;
    private Subscriber subscriber;
    /**
     * Kept only so the getters can load the linked records later.
     */
    private CmsObject cms;

    /**
     * Returns a list of SubscriberMessage where list of opened messages defined by isOpenedFilter
     *
     * @throws Exception
     */
    static List findBySubscriber(CmsObject cms, int subscriberId, boolean isOpenedFilter) throws Exception {
        List result = new ArrayList();
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            if (isOpenedFilter) {
                // With the filter set, only opened links come back; without it, all links for the
                // subscriber come back, opened or not, not just the unopened ones.
                st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_FIND_BY_SUBSCRIBER_OPENED}, SubscriberMessage.class, new String[]{"SQL_FIND_BY_SUBSCRIBER_OPENED"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            } else {
                st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_FIND_BY_SUBSCRIBER}, SubscriberMessage.class, new String[]{"SQL_FIND_BY_SUBSCRIBER"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }
                // Both queries have a single placeholder, so index 1 is the subscriber id either
                // way.
                st.setInt(1, subscriberId);
            rs = st.executeQuery();
            while (rs.next()) {
                SubscriberMessage item = new SubscriberMessage(cms, rs);
                result.add(item);
            }
        } finally {
            // Runs even if preparing, querying or building an item throws, so the connection is
            // always handed back; st and rs may still be null at that point.
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }
        // With no matching rows this is an empty list, never null.
        return result;
    }

    /**
     * Returns a list of SubscriberMessage where list of opened messages defined by isOpenedFilter
     *
     * @throws Exception
     */
    static List findByMessage(CmsObject cms, int messageId, boolean isOpenedFilter) throws Exception {
        List result = new ArrayList();
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            if (isOpenedFilter) {
                // Same filtering rule as findBySubscriber, keyed on the message instead.
                st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_FIND_BY_MESSAGE_OPENED}, SubscriberMessage.class, new String[]{"SQL_FIND_BY_MESSAGE_OPENED"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            } else {
                st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_FIND_BY_MESSAGE}, SubscriberMessage.class, new String[]{"SQL_FIND_BY_MESSAGE"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            }
                st.setInt(1, messageId);
            rs = st.executeQuery();
            while (rs.next()) {
                SubscriberMessage item = new SubscriberMessage(cms, rs);
                result.add(item);
            }
        } finally {
            // As in findBySubscriber, cleanup happens whether or not the loop completed.
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }
        return result;
    }

    /**
     * Delete links for subscriber
     *
     * @throws Exception
     */
    static void deleteBySubscriber(CmsObject cms, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_DELETE_BY_SUBSCRIBER}, SubscriberMessage.class, new String[]{"SQL_DELETE_BY_SUBSCRIBER"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, subscriberId);
            // Removes every link of the subscriber; when none exist this affects zero rows without
            // an error.
            st.executeUpdate();
        } finally {
            // No result set was opened, so null is passed for it.
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Delete links for message
     *
     * @throws Exception
     */
    static void deleteByMessage(CmsObject cms, int messageId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_DELETE_BY_MESSAGE}, SubscriberMessage.class, new String[]{"SQL_DELETE_BY_MESSAGE"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, messageId);
            // Removes every link of the message; zero affected rows is not an error.
            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Add a link
     *
     * @throws Exception
     */
    static void add(CmsObject cms, int messageId, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_INSERT}, SubscriberMessage.class, new String[]{"SQL_INSERT"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, messageId);
            st.setInt(2, subscriberId);
            // A new link is always stored as unopened (0); only update changes that.
            st.setInt(3, 0);
            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Update a link. Set the message as opened.
     *
     * @throws Exception
     */
    static void update(CmsObject cms, int messageId, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_UPDATE}, SubscriberMessage.class, new String[]{"SQL_UPDATE"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            // Writes 1, which the _OPENED queries match and the constructor reads as opened.
            st.setInt(1, 1);
            st.setInt(2, messageId);
            st.setInt(3, subscriberId);
            // If no link exists for this pair, nothing is changed and no row is created.
            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Delete a link
     *
     * @throws Exception
     */
    static void delete(CmsObject cms, int messageId, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_DELETE}, SubscriberMessage.class, new String[]{"SQL_DELETE"}), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, messageId);
            st.setInt(2, subscriberId);
            // Deletes only the one pair, leaving the subscriber's other links in place.
            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Constructor of SubscriberMessage
     *
     * @param cms the CmsObject used to load the linked subscriber and message
     * @param rs  a resultset (a single record of one subscriberMessage) from
     *            performing a database query
     * @throws Exception
     */
    private SubscriberMessage(CmsObject cms, ResultSet rs) throws Exception {
        // Reads whatever row the cursor is on, so the caller must already have moved it there with
        // next().
        messageId = rs.getInt(COL_MESSAGE_ID);
        subscriberId = rs.getInt(COL_SUBSCRIBER_ID);
        // Any positive value counts as opened: 1 gives true, 0 leaves the default false.
        if (rs.getInt(COL_IS_OPENED) > 0)
            isOpened = true;

        // Nothing is looked up here, so building many items from a query costs no extra database
        // reads.
        this.cms = cms;
    }

    /**
     * Get the subscriber for this item
     */
    public Subscriber getSubscriber() throws Exception {
        // The first call loads the subscriber by id and later calls return the cached object; if
        // the lookup gives null, the next call tries again.
        if (subscriber == null) {
            subscriber = Subscriber.get(cms, subscriberId);
        }
        return subscriber;
    }

    /**
     * Get the message for this item
     */
    public Message getMessage() throws Exception {
        if (message == null) {
            // Loads by messageId on first use and then reuses the result, the same way
            // getSubscriber does.
            message = Message.get(cms, messageId);
        }
        return message;
    }

    /**
     * Return true if the message was opened
     */
    public boolean isOpened() {
        // Reflects the flag as read when this item was built; a later update in the database does
        // not change it.
        return isOpened;
    }
}
