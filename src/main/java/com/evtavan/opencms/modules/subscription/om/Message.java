package com.evtavan.opencms.modules.subscription.om;

import com.evtavan.opencms.modules.subscription.ModuleHome;
import com.evtavan.opencms.modules.subscription.engine.FormParameter;
import com.evtavan.opencms.modules.subscription.util.FormatUtils;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.opencms.file.CmsObject;

public class Message implements NamedEntry{

    /**
     * Константа, показывающая, что рассылка сообщения получателям не осуществлялась
     */
    public static int STATUS_NEW=0;
    /**
     * Константа, показывающая, что рассылка сообщения получателям производится в данный момент
     */
    public static int STATUS_INPROCESS=1;
    /**
     * Константа, показывающая, что рассылка сообщения получателям осуществлена
     */
    public static int STATUS_SENT=2;
    /**
     * Константа, показывающая, что при попытке осуществить рассылку сообщения получателям возникли ошибки
     */
    public static int STATUS_ERROR=10;

    static String TABLE_NAME="SUBSCRIPTION_MESSAGE";

    /**
     * These are 1-based JDBC column indexes that match the column order of every SELECT below.
     * Reordering a SELECT list means updating these constants as well.
     */
    private static int COL_ID=1;
    private static int COL_CATEGORY_ID=2;
    private static int COL_SENTDT=3;
    private static int COL_SUBJECT=4;
    private static int COL_SENDER=5;
    private static int COL_MESSAGE=6;
    private static int COL_STATUS_ID=7;

    private static String SQL_FIND_ALL = new StringBuffer("SELECT ID,CATEGORYID,SENTDT,SUBJECT,SENDER,MESSAGE,STATUSSENT FROM ").
                append(TABLE_NAME)
                .toString();
    private static String SQL_ORDER_BY = " ORDER BY SENTDT DESC";
    private static String SQL_LIMIT = " LIMIT ?,?";
    private static String SQL_LIMIT_ORACLE = "";
    private static String SQL_DATE_FILTER = " (SENTDT>=? AND SENTDT<=?)";
    private static String SQL_DATE_FILTER_FROM = " (SENTDT>=?)";
    private static String SQL_DATE_FILTER_TO = " (SENTDT<=?)";
    private static String SQL_CATEGORY_FILTER = " CATEGORYID=?";
    private static String SQL_FIND_BY_CATEGORY = new StringBuffer("SELECT ID,CATEGORYID,SENTDT,SUBJECT,SENDER,MESSAGE,STATUSSENT FROM ").
				append(TABLE_NAME).
				append(" WHERE CATEGORYID=? ORDER BY SENTDT DESC")
			.toString();

	private static String SQL_FIND_BY_ID = new StringBuffer("SELECT ID,CATEGORYID,SENTDT,SUBJECT,SENDER,MESSAGE,STATUSSENT FROM ").
				append(TABLE_NAME).
				append(" WHERE ID=?")
			.toString();

	/**
	 * ID and SENTDT are written as NULL, so the database supplies the id and the send date starts
	 * empty. The remaining placeholders are category, subject, sender, message and status, in that
	 * order.
	 */
	private static String SQL_INSERT = new StringBuffer("INSERT INTO ").append(TABLE_NAME)
			.append(" (ID,CATEGORYID,SENTDT,SUBJECT,SENDER,MESSAGE,STATUSSENT) VALUES (NULL,?,NULL,?,?,?,?)")
			.toString();

	private static String SQL_DELETE = new StringBuffer("DELETE FROM ").append(TABLE_NAME)
			.append(" WHERE ID=?").toString();

	/**
	 * Placeholders 1 to 6 follow the SET list and placeholder 7 is the ID. save binds them in
	 * exactly this order.
	 */
	private static String SQL_UPDATE = new StringBuffer("UPDATE ").append(TABLE_NAME)
			.append(" SET CATEGORYID=?,SENTDT=?,SUBJECT=?,SENDER=?,MESSAGE=?,STATUSSENT=?")
			.append(" WHERE ID=?").toString();

	private static String SQL_LAST_ID = "SELECT LAST_INSERT_ID()"; // TODO: check with oracle

	/**
	 * Возвращает список сообщений рассылки
	 * @param cms - CmsObject
	 * @return - список сообщений рассылки
	 * @throws - исключение
	 */
	public static List findAll(CmsObject cms) throws Exception {
		List result = new ArrayList();
		Connection cnn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		cnn = ModuleHome.acquireDbConnection();
		try {
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { SQL_FIND_ALL, SQL_ORDER_BY }, Message.class, new String[] {"SQL_FIND_ALL","SQL_ORDER_BY"}),
					java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery();
			while (rs.next()) {
				// Each row is reloaded in full through get, which acquires its own connection
				// while this one is still held. One query per row follows the list query.
				Message item = Message.get(cms, rs.getInt(COL_ID));
				result.add(item);
			}
		}
		finally {
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}
		return result;
	}

	/**
	 * Возвращает список сообщений рассылки с применением фильтрации
	 * @param cms - CmsObject
	 * @param request - Http-запрос
	 * @return - список сообщений рассылки
	 * @throws - исключение
	 */
	public static List findAllFiltered(CmsObject cms, HttpServletRequest request) throws Exception {
		List result = new ArrayList();
		Connection cnn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		cnn = ModuleHome.acquireDbConnection();
		String sql = ModuleHome.getSqlCommand(new String[] { SQL_FIND_ALL }, Message.class, new String[] {"SQL_FIND_ALL"});
		int categoryFilterId = 0;
		int limitFilterFrom = 0;
		int limitFilterTo = 0;
		Date dateFilterFrom = null;
		Date dateFilterTo = null;
		// A new SimpleDateFormat is created on each call because the class is not thread-safe.
		// Non-lenient parsing makes out-of-range input such as day 32 or month 13 throw
		// ParseException instead of rolling over into the next month.
		DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
		df.setLenient(false);
		try {
			// обработка параметров http-запроса
			if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_CATEGORY))) categoryFilterId = Integer.parseInt(request.getParameter(FormParameter.ID_FILTER_CATEGORY));
			// Paging is applied only when both limit parameters are present. Text that is not a
			// number throws NumberFormatException, and the finally block still releases the
			// connection.
			if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_LIMIT_TO)) && !TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_LIMIT_FROM))) {
				limitFilterTo = Integer.parseInt(request.getParameter(FormParameter.ID_FILTER_LIMIT_TO));
				limitFilterFrom = Integer.parseInt(request.getParameter(FormParameter.ID_FILTER_LIMIT_FROM));
			}
			if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_DATE_TO))) {
				dateFilterTo = df.parse(request.getParameter(FormParameter.ID_FILTER_DATE_TO));
				// The end date passes through FormatUtils.incDay before binding. The filter
				// compares with SENTDT<=?, so whatever shift this applies decides whether messages
				// sent later on the end day still match.
				dateFilterTo = FormatUtils.incDay(dateFilterTo);
			}
			if (!TextUtils.isBlank(request.getParameter(FormParameter.ID_FILTER_DATE_FROM))) dateFilterFrom = df.parse(request.getParameter(FormParameter.ID_FILTER_DATE_FROM));
			// формирование sql-запроса для фильтрации по лимитам
			// выбор запросов постраничной фильтрации в зависимости от СУБД (mysql или oracle)
			boolean hasLimits = limitFilterTo > 0 && limitFilterFrom >= 0;
			boolean isOracle = "oracle".equals(ModuleHome.getDbType());
			// формирование sql-запроса в зависимости от того, применяется ли фильтрация по категориям
			if (categoryFilterId > 0) {
				sql = new StringBuffer(sql).append(" WHERE ").append(ModuleHome.getSqlCommand(new String[] { SQL_CATEGORY_FILTER }, Message.class, new String[] {"SQL_CATEGORY_FILTER"})).toString();
				// формирование sql-запроса в зависимости от того, применяется ли фильтрация по датам
				if (dateFilterTo != null) {
					if (dateFilterFrom != null) {
						sql = new StringBuffer(sql).append(" AND ").append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER }, Message.class, new String[] {"SQL_DATE_FILTER"})).toString();
					}
					else {
						sql = new StringBuffer(sql).append(" AND ").append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_TO }, Message.class, new String[] {"SQL_DATE_FILTER_TO"})).toString();
					}
				}
				else if (dateFilterFrom != null) {
					sql = new StringBuffer(sql).append(" AND ").append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_FROM }, Message.class, new String[] {"SQL_DATE_FILTER_FROM"})).toString();
				}
				// при использовании СУБД oracle формирование sql-запроса для применения постраничной фильтрации записей по лимиту
				if (hasLimits && isOracle) {
					// The paging fragment used for this database type goes inside the WHERE
					// clause, before ORDER BY. The binding code later sets two limit values after
					// the date values, so this fragment must hold exactly two placeholders, offset
					// first and then count.
					sql = new StringBuffer(sql).append(" AND ").append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT_ORACLE }, Message.class, new String[] {"SQL_LIMIT_ORACLE"})).toString();
				}
				// сортировка записей по дате отправки в порядке убывания
				sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_ORDER_BY }, Message.class, new String[] {"SQL_ORDER_BY"})).append(" ").toString();
				// при использовании СУБД mysql формирование sql-запроса для применения постраничной фильтрации записей по лимиту
				if (hasLimits && !isOracle) {
					// LIMIT is appended after ORDER BY because SQL requires that order. In MySQL,
					// LIMIT ?,? means offset then row count, so limitFilterTo is bound as a count,
					// not an end row. For example, from=20 and to=10 returns rows 21 to 30.
					sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT }, Message.class, new String[] {"SQL_LIMIT"})).toString();
				}
			}
			else {
				if (dateFilterTo != null || dateFilterFrom != null) {
					sql = new StringBuffer(sql).append(" WHERE ").toString();
					if (dateFilterTo != null) {
						if (dateFilterFrom != null) {
							sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER }, Message.class, new String[] {"SQL_DATE_FILTER"})).toString();
						}
						else {
							sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_TO }, Message.class, new String[] {"SQL_DATE_FILTER_TO"})).toString();
						}
					}
					else if (dateFilterFrom != null) {
						sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_DATE_FILTER_FROM }, Message.class, new String[] {"SQL_DATE_FILTER_FROM"})).toString();
					}
					// With a date condition already present, the paging fragment is joined with
					// AND. With no date condition, the branch below opens the WHERE clause instead.
					// Without either of these, the fragment would follow the table name directly.
					if (hasLimits && isOracle) {
						sql = new StringBuffer(sql).append(" AND ").toString();
					}
				}
				else if (hasLimits && isOracle) {
					sql = new StringBuffer(sql).append(" WHERE ").toString();
				}
				// при использовании СУБД oracle формирование sql-запроса для применения постраничной фильтрации записей по лимиту
				if (hasLimits && isOracle) {
					sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT_ORACLE }, Message.class, new String[] {"SQL_LIMIT_ORACLE"})).append(" ").toString();
				}
				// сортировка записей по дате отправки в порядке убывания
				sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_ORDER_BY }, Message.class, new String[] {"SQL_ORDER_BY"})).toString();
				// при использовании СУБД mysql формирование sql-запроса для применения постраничной фильтрации записей по лимиту
				if (hasLimits && !isOracle) {
					sql = new StringBuffer(sql).append(ModuleHome.getSqlCommand(new String[] { SQL_LIMIT }, Message.class, new String[] {"SQL_LIMIT"})).toString();
				}
			}
			// подготовка sql-выражения
			st = cnn.prepareStatement(sql,java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
			// заполнение значений фильтрации
			// при использовании выбранного параметра фильтрации по категориям
			if (categoryFilterId > 0) {
				st.setInt(1, categoryFilterId);
				// при использовании выбранного параметра фильтрации по дате в диапазоне или до даты
				if (dateFilterTo != null) {
					if (dateFilterFrom != null) {
						st.setDate(2, new java.sql.Date(dateFilterFrom.getTime()));
						st.setDate(3, new java.sql.Date(dateFilterTo.getTime()));
						if (hasLimits) {
							st.setInt(4, limitFilterFrom);
							st.setInt(5, limitFilterTo);
						}
					}
					else {
						st.setDate(2, new java.sql.Date(dateFilterTo.getTime()));
						if (hasLimits) {
							st.setInt(3, limitFilterFrom);
							st.setInt(4, limitFilterTo);
						}
					}
				}
				// при использовании выбранного параметра фильтрации по дате начиная с даты
				else if (dateFilterFrom != null) {
					st.setDate(2, new java.sql.Date(dateFilterFrom.getTime()));
					if (hasLimits) {
						st.setInt(3, limitFilterFrom);
						st.setInt(4, limitFilterTo);
					}
				}
				else if (hasLimits) {
					st.setInt(2, limitFilterFrom);
					st.setInt(3, limitFilterTo);
				}
			}
			else  if (dateFilterTo != null) {
				// при использовании выбранного параметра фильтрации по дате в диапазоне или до даты
				if (dateFilterFrom != null) {
					st.setDate(1, new java.sql.Date(dateFilterFrom.getTime()));
					st.setDate(2, new java.sql.Date(dateFilterTo.getTime()));
					if (hasLimits) {
						st.setInt(3, limitFilterFrom);
						st.setInt(4, limitFilterTo);
					}
				}
				else {
					st.setDate(1, new java.sql.Date(dateFilterTo.getTime()));
					if (hasLimits) {
						st.setInt(2, limitFilterFrom);
						st.setInt(3, limitFilterTo);
					}
				}
			}
			else if (dateFilterFrom != null) {
				st.setDate(1, new java.sql.Date(dateFilterFrom.getTime()));
				if (hasLimits) {
					st.setInt(2, limitFilterFrom);
					st.setInt(3, limitFilterTo);
				}
			}
			else if (hasLimits) {
				st.setInt(1, limitFilterFrom);
				st.setInt(2, limitFilterTo);
			}
			rs = st.executeQuery();
			while (rs.next()) {
				Message item = Message.get(cms, rs.getInt(COL_ID));
				result.add(item);
			}
		}
		finally {
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}
		return result;
	}

	/**
	 * Возвращает список сообщений рассылки по идентификатору категории рассылки
	 * @param cms - CmsObject
	 * @param categoryId - идентификатор категории рассылки
	 * @return - список сообщений рассылки
	 * @throws - исключение
	 */
	public static List findByCategory(CmsObject cms, int categoryId) throws Exception {
		List result = new ArrayList();
		Connection cnn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		cnn = ModuleHome.acquireDbConnection();
		try {
			Category category = Category.get(cms, categoryId);
			if (category == null) {
				Exception e = new Exception("Category does not exists!");
				ModuleHome.error(e);
				throw e;
			}
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { SQL_FIND_BY_CATEGORY }, Message.class, new String[] {"SQL_FIND_BY_CATEGORY"}),
					java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setInt(1, categoryId);
			rs = st.executeQuery();
			while (rs.next()) {
				Message item = Message.get(cms, rs.getInt(COL_ID));
				result.add(item);
			}
		}
		finally {
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}
		return result;
	}

	/**
	 * @return - сообщение рассылки по идентификатору
	 * @param cms - CmsObject
	 * @param id - идентификатор сообщения рассылки
	 * @throws - исключение
	 */
	public static Message get(CmsObject cms, int id) throws Exception {
		Message result = null;
		Connection cnn = null;
		PreparedStatement st = null;
		ResultSet rs = null;
		cnn = ModuleHome.acquireDbConnection();
		try {
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { SQL_FIND_BY_ID }, Message.class, new String[] {"SQL_FIND_BY_ID"}),
					java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setInt(1, id);
			rs = st.executeQuery();
			if (rs.next()) {
				result = new Message(cms, rs);
			}
		}
		finally {
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}
		return result;
	}

	/**
	 * Добавляет сообщение рассылки
	 * @param cms - CmsObject
	 * @param category - категория рассылки
	 * @param subject - тема рассылки
	 * @param sender - отправитель рассылки
	 * @param page - страница новостей, включающая текст отправляемого сообщения рассылки
	 * @param message - текст отправляемого сообщения рассылки
	 * @return - добавленное сообщение рассылки
	 * @throws - исключение
	 */
	public static Message add(CmsObject cms, final Category category, final String subject, final String sender, final String page, final String message) throws Exception {
		int id = 0;
		Connection cnn = null;
		PreparedStatement st = null;
		cnn = ModuleHome.acquireDbConnection();
		try {
			// Validation runs inside try, after the connection is acquired, so the finally block
			// releases the connection even when a check throws.
			if (TextUtils.isBlank(subject)) {
				Exception e = new Exception("Subject is not allowed to be empty!");
				ModuleHome.error(e);
				throw e;
			}
			if (TextUtils.isBlank(sender)) {
				Exception e = new Exception("Sender is not allowed to be empty!");
				ModuleHome.error(e);
				throw e;
			}
			if (TextUtils.isBlank(message)) {
				Exception e = new Exception("Message is not allowed to be empty!");
				ModuleHome.error(e);
				throw e;
			}
			if (category == null) {
				Exception e = new Exception("Category is not allowed to be empty!");
				ModuleHome.error(e);
				throw e;
			}
			// A category with no subscribers is only logged. The message is still stored.
			if (category.getSubscribers().size() == 0) {
				ModuleHome.info(new StringBuffer("Category ").append(category.getName()).append(" has no subscribers!").toString());
			}
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { SQL_INSERT }, Message.class, new String[] {"SQL_INSERT"}),
					java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setInt(1, category.getId());
			st.setString(2, subject);
			st.setString(3, sender);
			st.setString(4, message);
			// New messages are always stored with STATUS_SENT, whatever the caller intends.
			st.setInt(5, STATUS_SENT);
			st.executeUpdate();
			st.close();
			// выполнение запроса last_insert_id для получения сгенерированного в бд id
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { SQL_LAST_ID }, Message.class, new String[] {"SQL_LAST_ID"}),
					java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
			// LAST_INSERT_ID is read on the same connection as the INSERT, because MySQL keeps
			// that value per connection. It must run before the connection is released. If no row
			// comes back, id stays 0.
			ResultSet rs = st.executeQuery();
			if (rs.next()) {
				id = rs.getInt(1);
			}
		}
		finally {
			ModuleHome.releaseDbConnection(cnn, st, null);
		}
		// The new row is reloaded by its generated id. If get finds no row, for example when id
		// stayed 0, it returns null and so does this method.
		return Message.get(cms, id);
	}

	/**
	 * Удаляет сообщение рассылки из базы данных
	 * @param cms - CmsObject
	 * @param id - идентификатор сообщения рассылки
	 * @throws - исключение
	 */
	public static void delete(CmsObject cms, int id) throws Exception {
		Connection cnn = null;
		PreparedStatement st = null;
		cnn = ModuleHome.acquireDbConnection();
		try {
			// удаление сообщений рассылки для подписчиков
			SubscriberMessage.deleteByMessage(cms, id);
			// удаление сообщения рассылки
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { SQL_DELETE }, Message.class, new String[] {"SQL_DELETE"}),
					java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
			st.setInt(1, id);
			st.executeUpdate();
		}
		finally {
			ModuleHome.releaseDbConnection(cnn, st, null);
		}
	}

	/**
	 * Конструктор объекта сообщения рассылки
	 * @param cms - CmsObject
	 * @param rs - набор данных, содержащий в качестве результата выборки один объект сообщения рассылки, заданный в результате sql-запроса
	 * @throws - исключение
	 */
    private Message(CmsObject cms, ResultSet rs) throws Exception {
        this.id = rs.getInt(COL_ID);
        // cms must be set before populateResultSet, because populateResultSet uses it to load the
        // Category.
        this.cms = cms;
        modified = false;
        populateResultSet(rs);
    }

    private void populateResultSet(ResultSet rs) throws Exception {
        this.id = rs.getInt(COL_ID);
        // Each load makes a further Category.get call. A category id with no row leaves category
        // null, and save then rejects the message.
        this.category = Category.get(cms,rs.getInt(COL_CATEGORY_ID));
        this.subject=rs.getString(COL_SUBJECT);
        this.sender=rs.getString(COL_SENDER);
        this.message=rs.getString(COL_MESSAGE);
        this.statusSent=rs.getInt(COL_STATUS_ID);
        // sentDt stays null when the column is NULL. getTimestamp keeps the time of day, as does
        // save, which binds the value through setTimestamp.
        if (rs.getTimestamp(COL_SENTDT) != null) this.sentDt = new java.util.Date(rs.getTimestamp(COL_SENTDT).getTime());
    }

	/**
	 * Обновляет сообщение рассылки
	 * @throws - исключение
	 */
    public void save() throws Exception {
        Connection cnn = null;
        PreparedStatement st = null;
        cnn = ModuleHome.acquireDbConnection();
        try {
    		if (TextUtils.isBlank(subject)) {
    			Exception e = new Exception("Subject is not allowed to be empty!");
    			ModuleHome.error(e);
    			throw e;
    		}
    		if (TextUtils.isBlank(sender)) {
    			Exception e = new Exception("Sender is not allowed to be empty!");
    			ModuleHome.error(e);
    			throw e;
    		}
    		if (TextUtils.isBlank(message)) {
    			Exception e = new Exception("Message is not allowed to be empty!");
    			ModuleHome.error(e);
    			throw e;
    		}
    		if (category == null) {
    			Exception e = new Exception("Category is not allowed to be empty!");
    			ModuleHome.error(e);
    			throw e;
    		}
    		// As in add, an empty category is logged but does not stop the update.
    		if (category.getSubscribers().size() == 0) {
    			ModuleHome.info(new StringBuffer("Category ").append(category.getName()).append(" has no subscribers!").toString());
    		}
            st = cnn.prepareStatement(ModuleHome.getSqlCommand(new String[] { SQL_UPDATE }, Message.class, new String[] {"SQL_UPDATE"}),
                    java.sql.ResultSet.TYPE_FORWARD_ONLY, java.sql.ResultSet.CONCUR_READ_ONLY);
            st.setInt(1, category.getId());
            // A null sentDt is written as SQL NULL rather than skipped, so save always overwrites
            // the stored date.
            if (sentDt != null) {
            	st.setTimestamp(2, new java.sql.Timestamp(sentDt.getTime()));
            }
        	else {
            	st.setNull(2, java.sql.Types.TIMESTAMP);
        	}
            st.setString(3, subject);
            st.setString(4, sender);
            st.setString(5, message);
            st.setInt(6, statusSent);
            st.setInt(7, id);
            st.executeUpdate();
            modified = false;
        }
        finally {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

	/**
	 * Возвращает список подписчиков на рассылку данного сообщения
	 * @return - список подписчиков на рассылку данного сообщения
	 * @throws - исключение
	 */
    public List getSubscribers() throws Exception {
    	// выбирает все записи из бд, если список подписчиков еще не заполнен
        if (subscribers == null) {
        	subscribers = new ArrayList();
        	// список подписчиков сообщения рассылки
        	List subscriberMessages = SubscriberMessage.findByMessage(cms, id, false);
        	// заполнение списка подписчиков сообщения рассылки
        	Iterator i = subscriberMessages.iterator();
        	while (i.hasNext()) {
        		subscribers.add(((SubscriberMessage)i.next()).getSubscriber());
        	}
        }
        return subscribers;
    }

	/**
	 * Возвращает список подписчиков на рассылку данного сообщения, открывших это сообщение
	 * @return - список подписчиков на рассылку данного сообщения, открывших это сообщение
	 * @throws - исключение
	 */
    public List getOpenedSubscribers() throws Exception {
        // This list is not cached and is queried on every call.
        List result = new ArrayList();
        // список подписчиков сообщения рассылки
        List subscriberMessages = SubscriberMessage.findByMessage(cms, id, true);
        // заполнение списка подписчиков сообщения рассылки
        Iterator i = subscriberMessages.iterator();
        while (i.hasNext()) {
        	result.add(((SubscriberMessage)i.next()).getSubscriber());
        }
        return result;
    }

	/**
	 * Добавляет подписчика на рассылку данного сообщения
	 * @param subscriber - подписчик
	 * @throws - исключение
	 */
    public void addSubscriber(Subscriber subscriber) throws Exception {
        // hasSubscriber calls getSubscribers, which fills the cached list before the add at the
        // next step.
        if (!hasSubscriber(subscriber)) {
            SubscriberMessage.add(cms, id, subscriber.getId());
            // добавление подписчика в список, если он не был перезагружен
            subscribers.add(subscriber);
        }
    }

	/**
	 * Удаляет подписчика из рассылки данного сообщения
	 * @param subscriber - подписчик
	 * @throws - исключение
	 */
    public void removeSubscriber(Subscriber subscriber) throws Exception {
        SubscriberMessage.delete(cms, id, subscriber.getId());
        // удаление подписчика из списка, если он не был перезагружен
        if (subscribers != null) {
            subscribers.remove(subscriber);
        }
    }

	/**
	 * Возвращает признак того, что данный подписчик является подписчиком данного сообщения
	 * @param subscriber - подписчик
	 * @return - признак того, что данный подписчик является подписчиком данного сообщения
	 */
    public boolean hasSubscriber(Subscriber subscriber) {
        // Membership is matched by subscriber id, not by equals. Any exception while loading is
        // swallowed and reported as false.
        boolean result = false;
        try {
        	Iterator i = getSubscribers().iterator();
        	while (i.hasNext()) {
        		if (subscriber.getId() == ((Subscriber)i.next()).getId()) {
        			result = true;
        			break;
        		}
        	}
        }
        catch (Exception e) {
        }
        return result;
    }

    /**
     * Drops the cached subscriber list so that getSubscribers reloads it from the database.
     */
    public void refresh() {
        this.subscribers = null;
    }

	/**
	 * Возвращает категорию рассылки
	 * @return - категорию рассылки
	 */
    public Category getCategory() {
        return category;
    }

	/**
	 * Возвращает идентификатор сообщения рассылки
	 * @return - идентификатор сообщения рассылки
	 */
    public int getId() {
        return id;
    }

	/**
	 * Возвращает текст отправляемого сообщения рассылки
	 * @return - текст отправляемого сообщения рассылки
	 */
    public String getMessage() {
        return message;
    }

    /**
     * Setters raise this flag, and loading and save clear it.
     */
    public boolean isModified() {
        return modified;
    }

	/**
	 * Возвращает отправитель сообщения рассылки
	 * @return - отправитель сообщения рассылки
	 */
    public String getSender() {
        return sender;
    }

	/**
	 * Возвращает дату отправки сообщения рассылки
	 * @return - дата отправки сообщения рассылки
	 */
    public Date getSentDt() {
        return sentDt;
    }

	/**
	 * Возвращает статус отправки сообщения рассылки
	 * @return - статус отправки сообщения рассылки
	 */
    public int getStatusSent() {
        return statusSent;
    }

	/**
	 * Возвращает тему рассылки
	 * @return - тема рассылки
	 */
    public String getSubject() {
        return subject;
    }

	/**
	 * Устнавливает категорию рассылки для сообщения
	 * @param category - категория рассылки
	 */
    public void setCategory(Category category) {
        this.category = category;
        modified = true;
    }

	/**
	 * Устнавливает текст отправляемого сообщения рассылки
	 * @param value - текст отправляемого сообщения рассылки
	 */
    public void setMessage(String value) {
        this.message = value;
        modified = true;
    }

	/**
	 * Устнавливает отправителя сообщения рассылки
	 * @param value - отправитель сообщения рассылки
	 */
    public void setSender(String value) {
        this.sender = value;
        modified = true;
    }

	/**
	 * Устнавливает дату отправки сообщения рассылки
	 * @param value - дата отправки сообщения рассылки
	 */
    public void setSentDt(Date value) {
        this.sentDt = value;
        modified = true;
    }

	/**
	 * Устнавливает статус отправки сообщения рассылки
	 * @param value - статус отправки сообщения рассылки
	 */
    public void setStatusSent(int value) {
        this.statusSent = value;
        modified = true;
    }

	/**
	 * Устнавливает тему рассылки
	 * @param value - тема рассылки
	 */
    public void setSubject(String value) {
        this.subject = value;
        modified = true;
    }

    /**
     * NamedEntry name is the subject.
     */
    public String getName() {
        return getSubject();
    }

    /**
	 * Идентификатор сообщения рассылки
	 */
    private int id;
	/**
	 * Тема рассылки
	 */
    private String subject;
	/**
	 * Отправитель сообщения
	 */
    private String sender;
	/**
	 * Текст отправляемого сообщения
	 */
    private String message;
	/**
	 * Дата отправки сообщения
	 */
    private Date sentDt=null;
	/**
	 * Статус отправки сообщения
	 */
    private int statusSent;
	/**
	 * Категория рассылки
	 */
    private Category category;
	/**
	 * CmsObject
	 */
    private CmsObject cms;
	/**
	 * Подписчики рассылки сообщения
	 */
    private List subscribers=null;
	/**
	 * Признак изменения сообщения рассылки в бд
	 */
    private boolean modified=false;
	}
