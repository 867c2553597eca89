/*
 * Stores and reads rows of a table linking category ids to subscriber ids. Each static method runs
 * one prepared statement: it takes a connection from ModuleHome, gets the statement text from
 * ModuleHome.getSqlCommand given the built-in SQL and its constant name, binds the ids, and
 * releases connection, statement and result set in a finally block. The finders turn each row into
 * an instance holding both ids and the CmsObject, which later loads the Subscriber or Category on
 * first request and keeps it.
 */
package com.evtavan.opencms.modules.subscription.om;

import com.evtavan.opencms.modules.subscription.ModuleHome;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.opencms.file.CmsObject;

// привязки подписчиков к категориям
public class SubscriberCategory {
    /**
     * Package-visible table name; SQL_FIND_ACTIVE_BY_CATEGORY combines it with
     * Subscriber.TABLE_NAME.
     */
    static String TABLE_NAME = "SUBSCRIPTION_SBSCRBR_TO_CAT";
    /**
     * Result set positions for the two selected columns. Every SELECT here lists CATEGORYID before
     * SUBSCRIBERID, and the constructor relies on that order.
     */
    private static int
            COL_CATEGORY_ID = 1,
            COL_SUBSCRIBER_ID = 2;
    private static String SQL_FIND_BY_SUBSCRIBER =
            new StringBuffer("SELECT CATEGORYID,SUBSCRIBERID FROM ")
            .append(TABLE_NAME).append(" WHERE SUBSCRIBERID=?").toString();
    private static String SQL_FIND_BY_CATEGORY =
            new StringBuffer("SELECT CATEGORYID,SUBSCRIBERID FROM ")
            .append(TABLE_NAME).append(" WHERE CATEGORYID=?").toString();
    /**
     * Returns only links whose subscriber row exists with ACTIVE=1, because the condition on the
     * joined table drops rows the left join would keep without a subscriber.
     */
    private static String SQL_FIND_ACTIVE_BY_CATEGORY =
            new StringBuffer("SELECT CATEGORYID,SUBSCRIBERID FROM ")
            .append(TABLE_NAME).append(" LEFT JOIN ").append(Subscriber.TABLE_NAME).append(" ON ")
            .append(TABLE_NAME).append(".SUBSCRIBERID=").append(Subscriber.TABLE_NAME).append(".ID WHERE ")
            .append(TABLE_NAME).append(".CATEGORYID=? AND ").append(Subscriber.TABLE_NAME).append(".ACTIVE=1").toString();
    private static String SQL_DELETE_BY_SUBSCRIBER =
            new StringBuffer("DELETE FROM ").append(TABLE_NAME).append(" WHERE SUBSCRIBERID=?").toString();
    private static String SQL_DELETE_BY_CATEGORY =
            new StringBuffer("DELETE FROM ").append(TABLE_NAME).append(" WHERE CATEGORYID=?").toString();
    private static String SQL_INSERT =
            new StringBuffer("INSERT INTO ").append(TABLE_NAME).append(" (CATEGORYID,SUBSCRIBERID) VALUES (?,?)").toString();
    private static String SQL_DELETE =
            new StringBuffer("DELETE FROM ").append(TABLE_NAME).append(" WHERE CATEGORYID=? AND SUBSCRIBERID=?").toString();


    /**
     * Returns every link of one subscriber, or an empty list when there is none; the CmsObject is
     * only handed on to the created instances.
     */
    static List findBySubscriber(CmsObject cms, int subscriberId) throws Exception {
        List result = new ArrayList();
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_FIND_BY_SUBSCRIBER}, SubscriberCategory.class, new String[]{"SQL_FIND_BY_SUBSCRIBER"}),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, subscriberId);
            rs = st.executeQuery();
            while (rs.next()) {
                SubscriberCategory item = new SubscriberCategory(cms, rs);
                result.add(item);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }
        return result;
    }

    /**
     * Returns every link of one category in the order the database yields them.
     */
    static List findByCategory(CmsObject cms, int categoryId) throws Exception {
        List result = new ArrayList();
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_FIND_BY_CATEGORY}, SubscriberCategory.class, new String[]{"SQL_FIND_BY_CATEGORY"}),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, categoryId);
            rs = st.executeQuery();
            while (rs.next()) {
                SubscriberCategory item = new SubscriberCategory(cms, rs);
                result.add(item);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }
        return result;
    }

    /**
     * Like findByCategory, but limited to active subscribers through the join query.
     */
    static List findActiveByCategory(CmsObject cms, int categoryId) throws Exception {
        List result = new ArrayList();
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        ResultSet rs = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_FIND_ACTIVE_BY_CATEGORY}, SubscriberCategory.class, new String[]{"SQL_FIND_ACTIVE_BY_CATEGORY"}),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, categoryId);
            rs = st.executeQuery();
            while (rs.next()) {
                SubscriberCategory item = new SubscriberCategory(cms, rs);
                result.add(item);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }
        return result;
    }

    /**
     * Removes all links of the subscriber in one statement; a subscriber with no links leaves the
     * table unchanged.
     */
    static void deleteBySubscriber(CmsObject cms, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_DELETE_BY_SUBSCRIBER}, SubscriberCategory.class, new String[]{"SQL_DELETE_BY_SUBSCRIBER"}),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, subscriberId);
            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Removes all links of the category, whatever the subscribers.
     */
    static void deleteByCategory(CmsObject cms, int categoryId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_DELETE_BY_CATEGORY}, SubscriberCategory.class, new String[]{"SQL_DELETE_BY_CATEGORY"}),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, categoryId);
            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Inserts one link without checking whether the same pair already exists.
     */
    static void add(CmsObject cms, int categoryId, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_INSERT}, SubscriberCategory.class, new String[]{"SQL_INSERT"}),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, categoryId);
            st.setInt(2, subscriberId);
            st.executeUpdate();

        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Removes the link for exactly this category and subscriber pair.
     */
    static void delete(CmsObject cms, int categoryId, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        try {
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[]{SQL_DELETE}, SubscriberCategory.class, new String[]{"SQL_DELETE"}),
                    ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, categoryId);
            st.setInt(2, subscriberId);
            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }

    }





    private int categoryId;
    private int subscriberId;
    /**
     * Both stay null until their getter runs.
     */
    private Category category;
    private Subscriber subscriber;
    /**
     * The CmsObject passed to the finder that built this instance, used by the lazy getters.
     */
    private CmsObject cms;

    /**
     * Reads both ids by column position from the current row; the related objects are loaded later
     * by the getters.
     */
    private SubscriberCategory(CmsObject cms, ResultSet rs) throws Exception {
        categoryId = rs.getInt(COL_CATEGORY_ID);
        subscriberId = rs.getInt(COL_SUBSCRIBER_ID);
        this.cms = cms;
    }

    /**
     * Loads the subscriber through Subscriber.get on the first call and keeps it; a null result is
     * looked up again on the next call.
     */
    public Subscriber getSubscriber() throws Exception {
        if (subscriber == null) {
            subscriber = Subscriber.get(cms, subscriberId);
        }
        return subscriber;
    }

    /**
     * Same lazy loading for the category, through Category.get with the stored id.
     */
    public Category getCategory() throws Exception {
        if ( category == null) {
            category = Category.get(cms, categoryId);
        }
        return category;
    }
}
