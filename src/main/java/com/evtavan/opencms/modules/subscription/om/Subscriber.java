/*
 * Maps rows of the SUBSCRIPTION_SUBSCRIBER table to Subscriber objects and back, with JDBC
 * prepared statements whose text is passed through ModuleHome.getSqlCommand together with the name
 * of the constant it came from. Static finders get a connection from ModuleHome, run one query,
 * build objects through the private result-set constructor, and hand connection, statement and
 * result set back to ModuleHome in a finally block. add and save write rows after rejecting a
 * blank e-mail and an e-mail already used by another row, and delete removes the subscriber's
 * SubscriberMessage and SubscriberCategory links before the row itself. Each instance loads its
 * categories and messages on first use and keeps them until refresh or removeCategories clears
 * them, and most setters raise a modified flag that save clears.
 */
package com.evtavan.opencms.modules.subscription.om;

import com.evtavan.opencms.modules.subscription.ModuleHome;
import com.evtavan.opencms.modules.subscription.engine.FormParameter;
import com.evtavan.opencms.modules.subscription.util.FormatUtils;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.opencms.file.CmsObject;

/**
 * A subscriber record with its contact fields, confirmation and active flags, encoding, and lazily
 * loaded category and message lists; instances come only from the static finders and add, because
 * the constructor is private.
 */
public class Subscriber implements NamedEntry, Comparable {
    /**
     * Package-visible so the join text can be built against it; SQL_FIND_ALL_WITH_CATEGORY reads
     * SubscriberCategory.TABLE_NAME the same way.
     */
    static String TABLE_NAME = "SUBSCRIPTION_SUBSCRIBER";

    /**
     * One-based JDBC column indexes; they match the column order of every SELECT below, so a
     * column added to or moved in those SELECT lists must be mirrored here.
     */
    private static int COL_ID = 1;
    private static int COL_EMAIL = 2;
    private static int COL_SURNAME = 3;
    private static int COL_NAME = 4;
    private static int COL_DESCRIPTION = 5;
    private static int COL_ORGANIZATION = 6;
    private static int COL_ADDRESS = 7;
    private static int COL_ZIPCODE = 8;
    private static int COL_LOCATION = 9;
    private static int COL_CONFIRMED = 10;
    private static int COL_CREATEDT = 11;
    private static int COL_ENCODING_ID = 12;
    private static int COL_ACTIVE = 13;
    private static int COL_UNSUBSCRIBE_DATE = 14;

    /**
     * Shared column list with no WHERE clause; findAllFiltered appends WHERE, date and limit
     * fragments to it, and findAll appends only the ordering.
     */
    private static String SQL_FIND_ALL =
            new StringBuffer()
                    .append(
                            "SELECT ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE FROM ")
                    .append(TABLE_NAME)
                    .toString();

    /**
     * Joins each subscriber to its link rows on ID=SUBSCRIBERID, so a subscriber appears once per
     * matching link row; it is only used together with SQL_CATEGORY_FILTER, which narrows the
     * links to one category.
     */
    private static String SQL_FIND_ALL_WITH_CATEGORY =
            new StringBuffer()
                    .append(
                            "SELECT ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE FROM ")
                    .append(TABLE_NAME)
                    .append(" INNER JOIN ")
                    .append(SubscriberCategory.TABLE_NAME)
                    .append(" ON ")
                    .append(TABLE_NAME)
                    .append(".ID=")
                    .append(SubscriberCategory.TABLE_NAME)
		            .append(".SUBSCRIBERID")
                    .toString();

    /**
     * Newest subscribers come first; in findAllFiltered this fragment always goes after all WHERE
     * conditions and before SQL_LIMIT.
     */
    private static String SQL_ORDER_BY = " ORDER BY CREATEDT DESC";
    /**
     * Two placeholders in offset,count order; findAllFiltered binds the "from" request value first
     * and the "to" value second.
     */
    private static String SQL_LIMIT = " LIMIT ?,?";
    private static String SQL_LIMIT_ORACLE = "";
    /**
     * Both bounds are inclusive and take two placeholders, bound as start date then end date.
     */
    private static String SQL_DATE_FILTER =
            " (CREATEDT>=? AND CREATEDT<=?)";
    private static String SQL_DATE_FILTER_FROM =
            " (CREATEDT>=?)";
    private static String SQL_DATE_FILTER_TO =
            " (CREATEDT<=?)";
    private static String SQL_CATEGORY_FILTER =
            " CATEGORYID=?";

    private static String SQL_FIND_BY_NAME =
            new StringBuffer()
                    .append(
                            "SELECT ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE FROM ")
                    .append(TABLE_NAME)
                    .append(" WHERE EMAIL=?")
                    .toString();

    private static String SQL_FIND_BY_ID =
            new StringBuffer()
                    .append(
                            "SELECT ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE FROM ")
                    .append(TABLE_NAME)
                    .append(" WHERE ID=?")
                    .toString();

    /**
     * Looks a subscriber up by the database MD5 of its numeric ID, so getByKey can take a key
     * string instead of the plain ID.
     */
    private static String SQL_FIND_BY_ID_MD5 =
            new StringBuffer()
                    .append(
                            "SELECT ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE FROM ")
                    .append(TABLE_NAME)
                    .append(" WHERE MD5(ID)=?")
                    .toString();

    private static String SQL_FIND_BY_ENCODING =
            new StringBuffer()
                    .append(
                            "SELECT ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE FROM ")
                    .append(TABLE_NAME)
                    .append(" WHERE ENCODINGID=?")
                    .toString();

    /**
     * ID is written as NULL so the database assigns it; the 13 placeholders follow the column
     * order from EMAIL through UNSUBSCRIBE_DATE, and add binds them by these positions.
     */
    private static String SQL_INSERT =
            new StringBuffer()
                    .append(
                            "INSERT INTO ")
                    .append(TABLE_NAME)
                    .append(" (ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE)")
                    .append(" VALUES (NULL,?,?,?,?,?,?,?,?,?,?,?,?,?)")
                    .toString();

    private static String SQL_DELETE =
            new StringBuffer()
                    .append(
                            "DELETE FROM ")
                    .append(TABLE_NAME)
                    .append(" WHERE ID=?")
                    .toString();

    /**
     * CREATEDT is not in the SET list, so save never changes the creation date; ID, the row key,
     * is the 13th placeholder.
     */
    private static String SQL_UPDATE =
            new StringBuffer()
                    .append(
                            "UPDATE ")
                    .append(TABLE_NAME)
                    .append(" SET EMAIL=?,SURNAME=?,NAME=?,DESCRIPTION=?,ORGANIZATION=?,ADDRESS=?,ZIPCODE=?,LOCATION=?,CONFIRMED=?,ENCODINGID=?,ACTIVE=?,UNSUBSCRIBE_DATE=? WHERE ID=?")
                    .toString();

    private int       id;
    private String    email;
    private String    surname;
    private String    name;
    private String    description;
    private String    organization;
    private String    address;
    private String    zipcode;
    private String    location;
    /**
     * Stored as 0 or 1 in the CONFIRMED column; any non-zero value read back counts as true.
     */
    private boolean   confirmed  = false;
    private boolean   active     = false;
    private Date      createDt;
    private Encoding  encoding;
    /**
     * Null means not loaded yet; getCategories fills it on first call and refresh or
     * removeCategories set it back to null.
     */
    private List      categories = null;
    /**
     * Same lazy rule as categories, filled by getMessages and reset by refresh.
     */
    private List      messages   = null;
    /**
     * Kept from the finder that created the instance and passed on to every SubscriberCategory,
     * SubscriberMessage and Encoding call this object makes.
     */
    private CmsObject cms;
    /**
     * False after loading and after save; the setters set it to true.
     */
    private boolean   modified   = false;
    private Date      unsubscribedDate;

    //Реализация интерфейса Comparable для упорядочивания подписчиков по убыванию идентификаторов
    public int compareTo(Object subscriber) {
        // The other ID minus this ID: with this ID 3 and the other 7 the result is 4, so this
        // subscriber sorts after the one with ID 7.
        return ((Subscriber) subscriber).getId() - getId();
    }

    /**
     * Returns every subscriber, newest first by creation date; an empty table gives an empty list.
     */
    public static List findAll(CmsObject cms) throws Exception {
        List result = new ArrayList();

        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st =
                    cnn.prepareStatement(
							ModuleHome.getSqlCommand(new String[] { SQL_FIND_ALL, SQL_ORDER_BY }, Subscriber.class, new String[] {"SQL_FIND_ALL", "SQL_ORDER_BY"}),
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);

            rs = st.executeQuery();

            // Only the ID of each row is read here; each subscriber is then loaded with its own
            // query through get, which opens a further connection for every row.
            while (rs.next()) {
                Subscriber item = Subscriber.get(cms, rs.getInt(COL_ID));
                result.add(item);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }

        return result;
    }

    /**
     * Builds one SELECT from optional request filters: a category ID, a "from"/"to" creation-date
     * range in dd.MM.yyyy form, and a from/to pair for limiting the rows; parameters that are
     * blank or absent leave that filter out.
     */
    public static List findAllFiltered(CmsObject cms, HttpServletRequest request) throws Exception {
        List result = new ArrayList();

        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;
        ResultSet rs = null;

        String  sql = ModuleHome.getSqlCommand(new String[] { SQL_FIND_ALL }, Subscriber.class, new String[] {"SQL_FIND_ALL"});
        int     categoryFilterId = 0;
        int     limitFilterFrom = 0;
        int     limitFilterTo = 0;
        Date    dateFilterFrom = null;
        Date    dateFilterTo = null;

        // With lenient parsing off, a day such as 32.01.2008 raises a ParseException instead of
        // rolling over into the next month.
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");

        df.setLenient(false);

        try {
            // A value that is not an integer raises NumberFormatException, which leaves this
            // method after the finally block has released the connection.
            if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_CATEGORY)))
                categoryFilterId = Integer.parseInt(request.getParameter(FormParameter.ID_FILTER_CATEGORY));
            // The limit is read only when both values are present; if either is blank, both stay 0
            // and hasLimits is false.
            if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_LIMIT_TO)) && !TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_LIMIT_FROM))) {
                limitFilterTo = Integer.parseInt(request.getParameter(FormParameter.ID_FILTER_LIMIT_TO));
                limitFilterFrom = Integer.parseInt(request.getParameter(FormParameter.ID_FILTER_LIMIT_FROM));
            }
            if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_DATE_TO))) {
                dateFilterTo = df.parse(request.getParameter(FormParameter.ID_FILTER_DATE_TO));
                // The parsed end date is passed through FormatUtils.incDay before it is bound as
                // the inclusive upper bound of SQL_DATE_FILTER or SQL_DATE_FILTER_TO.
                dateFilterTo = FormatUtils.incDay(dateFilterTo);
            }
            if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_DATE_FROM)))
                dateFilterFrom = df.parse(request.getParameter(FormParameter.ID_FILTER_DATE_FROM));

            // Example: from=20 and to=10 gives hasLimits true and, on the non-Oracle branch, LIMIT
            // 20,10; to=0 disables the limit whatever from holds.
            boolean hasLimits = limitFilterTo > 0 && limitFilterFrom >= 0;
            // The database type decides where the limit goes: on Oracle the SQL_LIMIT_ORACLE
            // fragment is added as a WHERE condition before ORDER BY, elsewhere SQL_LIMIT is added
            // after ORDER BY.
            boolean isOracle = "oracle".equals(ModuleHome.getDbType());

        	// The category branch starts from the join query and always has a WHERE clause, so
        	// later conditions are joined with AND.
        	if (categoryFilterId > 0) {
                sql = new StringBuffer()
                        .append(ModuleHome.getSqlCommand(new String[] { SQL_FIND_ALL_WITH_CATEGORY }, Subscriber.class, new String[] {"SQL_FIND_ALL_WITH_CATEGORY"}))
                        .append(" WHERE ")
                        .append(ModuleHome.getSqlCommand(new String[] { SQL_CATEGORY_FILTER }, Subscriber.class, new String[] {"SQL_CATEGORY_FILTER"}))
                        .toString();

                // Only one of the three date fragments is added, chosen by which bounds are set;
                // the placeholder order (start before end) must match the binding further down.
                if (dateFilterTo != null) {
                    if (dateFilterFrom != null) {
                        sql = new StringBuffer()
                                .append(sql)
                                .append(" AND ")
                                .append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER }, Subscriber.class, new String[] {"SQL_DATE_FILTER"}))
                                .toString();
                    } else {
                        sql = new StringBuffer()
                                .append(sql)
                                .append(" AND ")
                                .append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_TO }, Subscriber.class, new String[] {"SQL_DATE_FILTER_TO"}))
                                .toString();
                    }
                } else if (dateFilterFrom != null) {
                    sql = new StringBuffer()
                            .append(sql)
                            .append(" AND ")
                            .append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_FROM }, Subscriber.class, new String[] {"SQL_DATE_FILTER_FROM"}))
                            .toString();
                }
                //Добавляем условие ограничения выборки для СУБД Oracle
                //При условии, что использованы фильтр по Категории и фильтр по количеству записей
                if (hasLimits && isOracle)
                    sql = new StringBuffer()
                            .append(sql)
                            .append(" AND ")
                            .append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT_ORACLE }, Message.class, new String[] {"SQL_LIMIT_ORACLE"}))
                            .append(" ")
                            .toString();
                // ORDER BY is added after all conditions in this branch, so it lands after any
                // Oracle limit condition and before the non-Oracle LIMIT.
                sql = new StringBuffer()
                        .append(sql)
                        .append(ModuleHome.getSqlCommand(new String[] { SQL_ORDER_BY }, Subscriber.class, new String[] {"SQL_ORDER_BY"}))
                        .toString();

                if (hasLimits && !isOracle)
                    sql = new StringBuffer()
                            .append(sql)
                            .append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT }, Subscriber.class, new String[] {"SQL_LIMIT"}))
                            .toString();

    		} else {
    			// Without a category there is no WHERE yet, so it is added only when a date bound
    			// or an Oracle limit needs one; with no filters at all the query is SQL_FIND_ALL
    			// plus ordering.
    			if (dateFilterTo != null || dateFilterFrom != null) {
                    sql = new StringBuffer()
                            .append(sql)
                            .append(" WHERE ")
                            .toString();
                    if (dateFilterTo != null) {
                        if (dateFilterFrom != null) {
                            sql = new StringBuffer()
                                    .append(sql)
                                    .append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER }, Subscriber.class, new String[] {"SQL_DATE_FILTER"}))
                                    .toString();
                        } else {
                            sql = new StringBuffer()
                                    .append(sql)
                                    .append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_TO }, Subscriber.class, new String[] {"SQL_DATE_FILTER_TO"}))
                                    .toString();
                        }
                    } else if (dateFilterFrom != null) {
                        sql = new StringBuffer()
                                .append(sql)
                                .append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_FROM }, Subscriber.class, new String[] {"SQL_DATE_FILTER_FROM"}))
                                .toString();
                    }
                    // A trailing AND is added only when the Oracle limit condition follows the
                    // date condition.
                    if (hasLimits && isOracle)
                        sql = new StringBuffer()
                                .append(sql)
                                .append(" AND ")
                                .toString();
    			} else if (hasLimits && isOracle) {
                    // With no date bound, the Oracle limit condition still needs its own WHERE.
                    sql = new StringBuffer()
                            .append(sql)
                            .append(" WHERE ")
                            .toString();
                }

                if (hasLimits && isOracle)
                    sql = new StringBuffer()
                            .append(sql)
                            .append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT_ORACLE }, Message.class, new String[] {"SQL_LIMIT_ORACLE"}))
                            .append(" ")
                            .toString();

                sql = new StringBuffer()
                        .append(sql)
                        .append(ModuleHome.getSqlCommand(new String[] { SQL_ORDER_BY }, Subscriber.class, new String[] {"SQL_ORDER_BY"}))
                        .toString();

                if (hasLimits && !isOracle)
                    sql = new StringBuffer()
                            .append(sql)
                            .append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT }, Subscriber.class, new String[] {"SQL_LIMIT"}))
                            .toString();
            }

            // Установка параметров запроса
            st =
                cnn.prepareStatement(
                    sql,
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            // Placeholders are bound in the order their fragments were appended: category ID
            // first, then the date bound or bounds, then limit from and to; each branch below
            // shifts the indexes to match. Example: category with only an end date binds
            // 1=category, 2=end date, 3 and 4=limit values.
            if (categoryFilterId > 0) {
                st.setInt(1, categoryFilterId);
                if (dateFilterTo != null) {
                    if (dateFilterFrom != null) {
                        // With both bounds set, SQL_DATE_FILTER takes the start date first and the
                        // end date second.
                        st.setDate(2, new java.sql.Date(dateFilterFrom.getTime()));
                        st.setDate(3, new java.sql.Date(dateFilterTo.getTime()));
                        if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                            st.setInt(4, limitFilterFrom);
                            st.setInt(5, limitFilterTo);
                        }
                    } else {
                        st.setDate(2, new java.sql.Date(dateFilterTo.getTime()));
                        if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                            st.setInt(3, limitFilterFrom);
                            st.setInt(4, limitFilterTo);
                        }
                    }
                } else if (dateFilterFrom != null) {
                    st.setDate(2, new java.sql.Date(dateFilterFrom.getTime()));
                    if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                        st.setInt(3, limitFilterFrom);
                        st.setInt(4, limitFilterTo);
                    }
                } else if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                    st.setInt(2, limitFilterFrom);
                    st.setInt(3, limitFilterTo);
                }
            } else if (dateFilterTo != null) {
                if (dateFilterFrom != null) {
                    st.setDate(1, new java.sql.Date(dateFilterFrom.getTime()));
                    st.setDate(2, new java.sql.Date(dateFilterTo.getTime()));
                    if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                        st.setInt(3, limitFilterFrom);
                        st.setInt(4, limitFilterTo);
                    }
                } else {
                    st.setDate(1, new java.sql.Date(dateFilterTo.getTime()));
                    if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                        st.setInt(2, limitFilterFrom);
                        st.setInt(3, limitFilterTo);
                    }
                }
            } else if (dateFilterFrom != null) {
                st.setDate(1, new java.sql.Date(dateFilterFrom.getTime()));
                if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                    st.setInt(2, limitFilterFrom);
                    st.setInt(3, limitFilterTo);
                }
            } else if (limitFilterTo > 0 && limitFilterFrom >= 0) {
                // With only limits set, they take the first two indexes, as offset and count for
                // LIMIT ?,?.
                st.setInt(1, limitFilterFrom);
                st.setInt(2, limitFilterTo);
            }
            rs = st.executeQuery();

            // As in findAll, each matching ID is reloaded through get; on the category branch an
            // ID may appear once per matching link row.
            while (rs.next()) {
                Subscriber item = Subscriber.get(cms, rs.getInt(COL_ID));
                result.add(item);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }

        return result;
    }

    /**
     * Returns the subscriber with this ID, or null when no row matches.
     */
    public static Subscriber get(CmsObject cms, int id) throws Exception {
        Subscriber result = null;

        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st =
                    cnn.prepareStatement(
                            ModuleHome.getSqlCommand(new String[] { SQL_FIND_BY_ID }, Subscriber.class, new String[] {"SQL_FIND_BY_ID"}),
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);

            st.setInt(1, id);

            rs = st.executeQuery();

            if (rs.next()) {
                result = new Subscriber(cms, rs);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }

        return result;
    }

    /**
     * Finds a subscriber by comparing the key with the MD5 of its ID computed in the database;
     * returns null when nothing matches.
     */
    public static Subscriber getByKey(CmsObject cms, String key) throws Exception {
        Subscriber result = null;

        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st =
                    cnn.prepareStatement(
							ModuleHome.getSqlCommand(new String[] {SQL_FIND_BY_ID_MD5}, Subscriber.class, new String[] { "SQL_FIND_BY_ID_MD5" }),
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);

            st.setString(1, key);

            rs = st.executeQuery();

            if (rs.next()) {
                result = new Subscriber(cms, rs);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }

        return result;
    }

    /**
     * Returns all subscribers whose named columns equal the given values, joining the conditions
     * with AND; for example names {EMAIL, ACTIVE} give WHERE EMAIL=? AND ACTIVE=?.
     */
    public static List getBy(CmsObject cms, String[] fieldNames, String[] fieldValues) throws Exception {
        List result = new LinkedList();

        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;
        ResultSet rs = null;

        // The two arrays are paired by index, so a length mismatch is rejected before any SQL is
        // built.
        if (fieldNames.length != fieldValues.length) {
            throw new IllegalArgumentException("fieldNames and fieldValues must be of equal lengths!");
        }

        String queryString =
                new StringBuffer()
                        .append("SELECT ID,EMAIL,SURNAME,NAME,DESCRIPTION,ORGANIZATION,ADDRESS,ZIPCODE,LOCATION,CONFIRMED,CREATEDT,ENCODINGID,ACTIVE,UNSUBSCRIBE_DATE FROM ")
                        .append(TABLE_NAME)
                        .append(" WHERE ")
                        .toString();

        for (int i = 0; i < fieldNames.length; i++) {
            if (i > 0) {
                queryString = new StringBuffer().append(queryString).append(" AND ").toString();
            }

            // The field names are put into the SQL text as given, while the values are bound as
            // parameters below.
            queryString = new StringBuffer().append(queryString).append(fieldNames[i]).append("=? ").toString();
        }

        try {
            st =
                    cnn.prepareStatement(
                            queryString,
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);

            for (int i = 0; i < fieldValues.length; i++) {
                String val = fieldValues[i];

                // Values are always bound as strings; a null value is bound as a VARCHAR NULL.
                if (val != null) {
                    st.setString(i + 1, val);
                } else {
                    st.setNull(i + 1, Types.VARCHAR);
                }
            }

            rs = st.executeQuery();

            while (rs.next()) {
                result.add(new Subscriber(cms, rs));
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }

        return result;
    }

    /**
     * Returns the first subscriber whose EMAIL equals the argument exactly, or null if none; add,
     * save and delete rely on it for their e-mail checks.
     */
    public static Subscriber get(CmsObject cms, String email) throws Exception {
        Subscriber result = null;

        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st =
                    cnn.prepareStatement(
                            ModuleHome.getSqlCommand(new String[] {SQL_FIND_BY_NAME}, Subscriber.class, new String[] { "SQL_FIND_BY_NAME" }),
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);

            st.setString(1, email);

            rs = st.executeQuery();

            if (rs.next()) {
                result = new Subscriber(cms, rs);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }

        return result;
    }

    /**
     * Adds a subscriber with the duplicate e-mail check turned on and no unsubscribe date.
     */
    public static Subscriber add(
            CmsObject cms,
            String email,
            String surname,
            String name,
            String description,
            String organization,
            String address,
            String zipcode,
            String location,
            boolean confirmed,
            int encodingId,
            boolean active)
            throws Exception {
    	return add(cms, email, surname, name, description, organization, address, zipcode, location, confirmed, encodingId, active, true);
	}

    /**
     * Same as the full add with no unsubscribe date.
     */
    public static Subscriber add(
            CmsObject cms,
            String email,
            String surname,
            String name,
            String description,
            String organization,
            String address,
            String zipcode,
            String location,
            boolean confirmed,
            int encodingId,
            boolean active,
            boolean checkDuplicateEmail)
            throws Exception {
    	return add(cms, email, surname, name, description, organization, address, zipcode, location, confirmed, encodingId, active, null, checkDuplicateEmail);
	}


    /**
     * Inserts one row and returns it as loaded by get, which supplies the database-assigned ID and
     * creation date.
     */
    public static Subscriber add(
            CmsObject cms,
            String email,
            String surname,
            String name,
            String description,
            String organization,
            String address,
            String zipcode,
            String location,
            boolean confirmed,
            int encodingId,
            boolean active,
            Date unsubscribeDate,
            boolean checkDuplicateEmail)
            throws Exception {

        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;

        try {
            // A blank e-mail is logged through ModuleHome.error and then thrown, before anything
            // is written.
            if (TextUtils.isBlank(email)) {
            	Exception e = new Exception("Subscriber email is not allowed to be empty!");
            	ModuleHome.error(e);
                throw e;
            }
        	// When the check is on, an existing row with the same e-mail stops the insert with an
        	// exception; when off, a second row with that e-mail can be written.
        	if (checkDuplicateEmail) {
                Subscriber checkSubscriber = Subscriber.get(cms, email);
                if (checkSubscriber != null) {
                	Exception e = new Exception(new StringBuffer().append("Subscriber ").append(email).append(" already exists!").toString());
                	ModuleHome.error(e);
                    throw e;
                }
        	}
            st = cnn.prepareStatement(
                    ModuleHome.getSqlCommand(new String[] {SQL_INSERT}, Subscriber.class, new String[] { "SQL_INSERT" }),
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);

            st.setString(1, email);
            st.setString(2, surname);
            st.setString(3, name);
            st.setString(4, description);
            st.setString(5, organization);
            st.setString(6, address);
            st.setString(7, zipcode);
            st.setString(8, location);
            // Booleans are stored as 1 or 0, the form populateResultSet reads back.
            if (confirmed)
                st.setInt(9, 1);
            else
                st.setInt(9, 0);
            // The creation date is taken from the clock at insert time and bound as a
            // java.sql.Date, not supplied by the caller.
            st.setDate(10, new java.sql.Date(new Date().getTime()));
            st.setInt(11, encodingId);
            if (active)
            	st.setInt(12, 1);
            else
            	st.setInt(12, 0);
            // A null unsubscribe date is passed to setDate as null.
            st.setDate(13, (unsubscribeDate != null) ? new java.sql.Date(unsubscribeDate.getTime()) : null);

            st.executeUpdate();
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }

        // Reloads by e-mail rather than by ID, since the ID is generated by the database; with
        // duplicates allowed this returns the first row get finds with that e-mail.
        return get(cms, email);
    }

    /**
     * Does nothing when no subscriber has this e-mail; otherwise deletes it by its ID.
     */
    public static void delete(CmsObject cms, String email) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;

        try {
        	Subscriber subscriber = get(cms, email);
        	if (subscriber != null) {
                // Message and category link rows for the ID are removed before the subscriber row,
                // so none are left pointing at a deleted ID.
                SubscriberMessage.deleteBySubscriber(cms, subscriber.getId());
                SubscriberCategory.deleteBySubscriber(cms, subscriber.getId());
	            st = cnn.prepareStatement(
	                    ModuleHome.getSqlCommand(new String[] {SQL_DELETE}, Subscriber.class, new String[] { "SQL_DELETE" }),
	                    ResultSet.TYPE_FORWARD_ONLY,
	                    ResultSet.CONCUR_READ_ONLY);
	            st.setInt(1, subscriber.getId());
	            st.executeUpdate();
        	}
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Same steps as the e-mail variant, starting from the ID; an unknown ID is ignored.
     */
    public static void delete(CmsObject cms, int subscriberId) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;

        try {
        	Subscriber subscriber = get(cms, subscriberId);
        	if (subscriber != null) {
                SubscriberMessage.deleteBySubscriber(cms, subscriber.getId());
                SubscriberCategory.deleteBySubscriber(cms, subscriber.getId());
	            st = cnn.prepareStatement(
	                    ModuleHome.getSqlCommand(new String[] {SQL_DELETE}, Subscriber.class, new String[] { "SQL_DELETE" }),
	                    ResultSet.TYPE_FORWARD_ONLY,
	                    ResultSet.CONCUR_READ_ONLY);
	            st.setInt(1, subscriber.getId());
	            st.executeUpdate();
        	}
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

	/**
	 * Returns the subscribers using the given encoding; ID 0 returns an empty list without
	 * touching the database.
	 */
	static List findByEncoding(CmsObject cms, int encodingId) throws Exception {
        List result = new ArrayList();

        if (encodingId == 0)
        	return result;

        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;
        ResultSet rs = null;

        try {
            st =
                    cnn.prepareStatement(
							ModuleHome.getSqlCommand(new String[] {SQL_FIND_BY_ENCODING}, Subscriber.class, new String[] { "SQL_FIND_BY_ENCODING" }),
                            ResultSet.TYPE_FORWARD_ONLY,
                            ResultSet.CONCUR_READ_ONLY);

            st.setInt(1, encodingId);

            rs = st.executeQuery();

            while (rs.next()) {
                Subscriber item = new Subscriber(cms, rs);
                result.add(item);
            }
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, rs);
        }

        return result;
    }

	/**
	 * Removes every subscriber that uses the encoding, going through delete by e-mail, which also
	 * clears each one's message and category links.
	 */
	static void deleteByEncoding(CmsObject cms, int encodingId) throws Exception {
        List foundByEncoding = findByEncoding(cms, encodingId);

        for (Iterator i = foundByEncoding.iterator(); i.hasNext(); ) {
        	Subscriber currentSubscriber = (Subscriber) i.next();
        	SubscriberCategory.deleteBySubscriber(cms, currentSubscriber.getId());
        	delete(cms, currentSubscriber.getEmail());
        }
	}

    /**
     * Builds an instance from the current row of a result set whose columns follow the COL_
     * indexes; it starts unmodified with nothing cached.
     */
    private Subscriber(CmsObject cms, ResultSet rs) throws Exception {
        this.email = rs.getString(COL_EMAIL);
        this.cms = cms;
        this.modified = false;
        populateResultSet(rs);
    }

    private void populateResultSet(ResultSet rs) throws Exception {
        this.id = rs.getInt(COL_ID);
        this.email = rs.getString(COL_EMAIL);
        this.surname = rs.getString(COL_SURNAME);
        this.name = rs.getString(COL_NAME);
        this.description = rs.getString(COL_DESCRIPTION);
        this.organization = rs.getString(COL_ORGANIZATION);
        this.address = rs.getString(COL_ADDRESS);
        this.zipcode = rs.getString(COL_ZIPCODE);
        this.location = rs.getString(COL_LOCATION);
        if (rs.getInt(COL_CONFIRMED) == 0)
            this.confirmed = false;
        else
            this.confirmed = true;
        // Expects CREATEDT to be non-null, since getTime is called on the timestamp read here.
        this.createDt = new Date(rs.getTimestamp(COL_CREATEDT).getTime());
        // The encoding object is fetched with the same CmsObject, so every loaded subscriber
        // causes one Encoding.get call.
        this.encoding = Encoding.get(cms, rs.getInt(COL_ENCODING_ID));
        if (rs.getInt(COL_ACTIVE) == 0)
        	this.active = false;
        else
        	this.active = true;
        // Kept as the Timestamp from the result set; null when the column is NULL.
        this.unsubscribedDate = rs.getTimestamp(COL_UNSUBSCRIBE_DATE);
        }

    /**
     * Loads the categories once from the link rows and returns the same list object on later calls
     * until refresh or removeCategories clears it.
     */
    public List getCategories() throws Exception{
        if (categories == null) {
            categories = new ArrayList();
            List subscriberCategories = SubscriberCategory.findBySubscriber(cms, id);
            for (Iterator i = subscriberCategories.iterator(); i.hasNext();) {
                categories.add(((SubscriberCategory) i.next()).getCategory());
            }
        }
        return categories;
    }

    /**
     * hasCategory runs before the list is touched, and it calls getCategories, so the cache is
     * loaded before the new category is added to it; a category whose name is already present,
     * ignoring case, is skipped.
     */
    public void addCategory(Category category) throws Exception {
        if (!hasCategory(category)) {
            SubscriberCategory.add(cms, category.getId(), this.id);
            categories.add(category);
        }
    }

    /**
     * Deletes the link row and then removes the category from the cached list, loading that list
     * first if it was not loaded yet.
     */
    public void removeCategory(Category category) throws Exception{
        SubscriberCategory.delete(cms, category.getId(), this.id);
        this.getCategories().remove(category);
    }

    /**
     * Deletes all category links of this subscriber through SubscriberCategory and clears the
     * cache, so the next getCategories reloads from the database.
     */
    public void removeCategories(CmsObject cmsObj) throws Exception {
        Connection cnn = ModuleHome.acquireDbConnection();

        PreparedStatement st = null;

        try {
            SubscriberCategory.deleteBySubscriber(cmsObj, this.getId());
            this.categories = null;
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

    /**
     * Compares category names ignoring case, not IDs; any exception while loading the categories
     * is swallowed and gives false.
     */
    public boolean hasCategory(Category category) {
        boolean result = false;

        try {
            for (Iterator i = this.getCategories().iterator(); i.hasNext();) {
                Category currentCategory = (Category) i.next();
                if (category.getName().equalsIgnoreCase(currentCategory.getName())) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Loads the message list once through SubscriberMessage.findBySubscriber with false as its
     * last argument and keeps it until refresh.
     */
    public List getMessages() throws Exception{
        if (messages == null) {
            messages = new ArrayList();
            List subscriberMessages = SubscriberMessage.findBySubscriber(cms, id, false);
            for (Iterator i = subscriberMessages.iterator(); i.hasNext();) {
                messages.add(((SubscriberMessage) i.next()).getMessage());
            }
        }
        return messages;
    }

    /**
     * Not cached: every call queries SubscriberMessage.findBySubscriber again, with true as its
     * last argument.
     */
    public List getOpenedMessages() throws Exception{
        List result = new ArrayList();
        List subscriberMessages = SubscriberMessage.findBySubscriber(cms, id, true);
        for (Iterator i = subscriberMessages.iterator(); i.hasNext();) {
            result.add(((SubscriberMessage) i.next()).getMessage());
        }
        return result;
    }

    /**
     * Passes the message and subscriber IDs to SubscriberMessage.update; the cached message list
     * is left as it is.
     */
    public void openMessage(Message message) throws Exception {
        SubscriberMessage.update(cms, message.getId(), id);
    }

    /**
     * As with addCategory, hasMessage loads the cache first, so the add to messages does not meet
     * a null list; duplicates are detected by message ID.
     */
    public void addMessage(Message message) throws Exception {
        if (!hasMessage(message)) {
            SubscriberMessage.add(cms, message.getId(), this.id);
            messages.add(message);
        }
    }

    /**
     * Deletes the link row, then removes the message from the cached list, loading it first if
     * needed.
     */
    public void removeMessage(Message message) throws Exception{
        SubscriberMessage.delete(cms, message.getId(), this.id);
        this.getMessages().remove(message);
    }

    /**
     * Matches by message ID; an exception while loading the messages is swallowed and gives false.
     */
    public boolean hasMessage(Message message) {
        boolean result = false;

        try {
            for (Iterator i = this.getMessages().iterator(); i.hasNext();) {
                Message currentMessage = (Message) i.next();
                if (message.getId() == currentMessage.getId()) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Only drops the cached lists so they are reloaded on next access; the subscriber's own fields
     * are not re-read.
     */
    public void refresh() {
    	this.messages = null;
    	this.categories = null;
    }

    /**
     * Writes all editable fields back to the row with this object's ID and clears modified; it
     * runs whether or not modified is set.
     */
    public void save() throws Exception {
    	Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;

        try {
            if (TextUtils.isBlank(email)) {
            	Exception e = new Exception("Subscriber email is not allowed to be empty!");
            	ModuleHome.error(e);
                throw e;
            }
            // An e-mail is accepted if no row has it or the row found is this subscriber itself.
            Subscriber checkSubscriber = Subscriber.get(cms, email);
            if (checkSubscriber != null && checkSubscriber.id != this.id) {
            	Exception e = new Exception(new StringBuffer().append("Subscriber ").append(email).append(" already exists!").toString());
            	ModuleHome.error(e);
                throw e;
            }
            st = cnn.prepareStatement(
                    ModuleHome.getSqlCommand(new String[] {SQL_UPDATE}, Subscriber.class, new String[] { "SQL_UPDATE" }),
                    ResultSet.TYPE_FORWARD_ONLY,
                    ResultSet.CONCUR_READ_ONLY);
            st.setString(1, email);
            st.setString(2, surname);
            st.setString(3, name);
            st.setString(4, description);
            st.setString(5, organization);
            st.setString(6, address);
            st.setString(7, zipcode);
            st.setString(8, location);
            if(confirmed)
                st.setInt(9,1);
            else
                st.setInt(9,0);
            // A subscriber without an encoding is stored with encoding ID 0.
            if (encoding != null)
            	st.setInt(10,encoding.getId());
            else
            	st.setInt(10,0);
            if(active)
            	st.setInt(11,1);
            else
                st.setInt(11,0);
            // The unsubscribe date is written as a Timestamp here, while add writes it with
            // setDate.
            st.setTimestamp(12, (unsubscribedDate != null) ? new Timestamp(unsubscribedDate.getTime()) : null);
             st.setInt(13,this.getId());
            st.executeUpdate();
             modified=false;
        } finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }

    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public String getDescription() {
        return description;
    }

    public String getEmail() {
        return email;
    }

    public int getId() {
        return id;
    }

    public boolean isModified() {
        return modified;
    }

    public String getName() {
        return name;
    }

    public String getSurname() {
        return surname;
    }

    /**
     * Like the other setters below, this only changes the field and marks the object modified;
     * nothing is stored until save.
     */
    public void setConfirmed(boolean b) {
        this.confirmed = b;
        modified = true;
    }

    public void setDescription(String string) {
    	this.description = string;
    	modified = true;
    }

    public void setEmail(String string) {
    	this.email = string;
    	modified = true;
    }

    public void setName(String string) {
    	this.name = string;
    	modified = true;
    }

    public void setSurname(String string) {
    	this.surname = string;
    	modified = true;
    }

    public Date getCreateDt() {
        return createDt;
    }

    public Encoding getEncoding() {
        return encoding;
    }

    /**
     * The new encoding's ID is what save writes to ENCODINGID.
     */
    public void setEncoding(Encoding enc) {
        this.encoding = enc;
        modified = true;
    }

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean b) {
		active = b;
    	modified = true;
	}

	/**
	 * @return Returns the organization.
	 */
	public String getOrganization() {
		return organization;
	}

	/**
	 * @param value The organization to set.
	 */
	public void setOrganization(String value) {
		organization = value;
    	modified = true;
	}

	/**
	 * @return Returns the address.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * @param value The address to set.
	 */
	public void setAddress(String value) {
		address = value;
    	modified = true;
	}

	/**
	 * @return Returns the zipcode.
	 */
	public String getZipcode() {
		return zipcode;
	}

	/**
	 * @param value The zipcode to set.
	 */
	public void setZipcode(String value) {
		zipcode = value;
    	modified = true;
	}

	/**
	 * @return Returns the location.
	 */
	public String getLocation() {
		return location;
	}

	/**
	 * @param value The location to set.
	 */
	public void setLocation(String value) {
		location = value;
    	modified = true;
	}

	/**
	 * @return Returns the  unsubscribedDate.
	 */
	public Date getUnsubscribedDate() {
		return unsubscribedDate;
	}

	/**
	 * @param value The  unsubscribedDate to set.
	 */
	public void setUnsubscribedDate(Date value) {
		// Changes the field only; save writes it to UNSUBSCRIBE_DATE along with the other fields.
		this.unsubscribedDate = value;
	}

}
