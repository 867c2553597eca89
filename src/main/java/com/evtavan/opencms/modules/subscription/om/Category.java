/*
 * Stores message categories in a database table and maps each row to an object holding its id,
 * name and description. The static finders, add and delete each take a connection from ModuleHome
 * and give it back in a finally block. Add and delete call the finders for checks and lookups
 * while their own connection is still held. Deleting a category first removes its messages and its
 * subscriber links, then the category row. Instances keep their subscriber lists once loaded until
 * refresh() is called, and setters only mark the object modified; save() is what writes name and
 * description back.
 */
package com.evtavan.opencms.modules.subscription.om;

import com.evtavan.opencms.modules.subscription.ModuleHome;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.opencms.file.CmsObject;

/**
 * This class represents category of messages
 * 
 * A category contains:
 * <ul>
 * <li> <b>Name</b> - name of the category
 * <li> <b>Description</b> - description of the category
 * </ul>
 */
public class Category
    implements NamedEntry
{

	//Special variables used by this class to load and save itself	 
	static String TABLE_NAME = "SUBSCRIPTION_CATEGORY";
    /**
     * Column positions in each SELECT below. All three queries list ID, NAME, DESCRIPTION in that
     * order, so these indexes hold for every result set read by the constructor.
     */
    private static int COL_ID = 1;
    private static int COL_NAME = 2;
    private static int COL_DESCRIPTION = 3;
    private static String SQL_FIND_ALL = "SELECT ID,NAME,DESCRIPTION FROM " + TABLE_NAME;
    private static String SQL_FIND_BY_ID = "SELECT ID,NAME,DESCRIPTION FROM " + TABLE_NAME + " WHERE ID=?";
    private static String SQL_FIND_BY_NAME = "SELECT ID,NAME,DESCRIPTION FROM " + TABLE_NAME + " WHERE NAME=?";
    /**
     * ID is given as NULL, so the new row's ID is not known after the insert; add() reads the
     * category back by name to learn it.
     */
    private static String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (ID,NAME,DESCRIPTION) VALUES (NULL,?,?)";
    private static String SQL_UPDATE = "UPDATE " + TABLE_NAME + " SET NAME=?,DESCRIPTION=? WHERE ID=?";
    private static String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE ID=?";
    
    
	//fields
	private int id;
	private String name;
	private String description;
	/**
	 * Caches for getSubscribers and getActiveSubscribers. Null means not loaded yet, and refresh()
	 * sets both back to null.
	 */
	private List subscribers = null;
	private List activeSubscribers = null;
	
	/**
	 * Context passed on to the Message and SubscriberCategory lookups made from this instance.
	 */
	private CmsObject cms;

    /**
     * Set by the setters and cleared by save(); save() writes the row whether or not this is set.
     */
    private boolean modified = false;
	
	
	/**
	 * Builds list of all available categories
	 */	
	public static List findAll(CmsObject cms) throws Exception
	{
		List result = new ArrayList();

		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_FIND_ALL, Category.class, "SQL_FIND_ALL"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery();
			while (rs.next())
			{
				// Each row is loaded again through get(cms, id), which takes a further connection
				// while this one is still open. The list follows the row order of the query, and
				// an empty table gives an empty list.
				Category item = Category.get(cms, rs.getInt(COL_ID));
				result.add(item);
			}
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}


		return result;
	}
	
	
	/**
	 * Builds category object from specified database entry 
	 */
	public static Category get(CmsObject cms, int id) throws Exception
	{
		Category result = null;

		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_FIND_BY_ID, Category.class, "SQL_FIND_BY_ID"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setInt(1, id);
			rs = st.executeQuery();
			// If no row has this id, the method returns null rather than throwing.
			if (rs.next())
			{
				result = new Category(cms, rs);
			}
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}


		return result;
	}
	
	public static Category get(CmsObject cms, String name) throws Exception
	{
		Category result = null;

		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_FIND_BY_NAME, Category.class, "SQL_FIND_BY_NAME"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setString(1, name);
			rs = st.executeQuery();
			// Only the first matching row is used if several share a name, and null is returned
			// when none matches.
			if (rs.next())
			{
				result = new Category(cms, rs);
			}
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}


		return result;
	}

	 
	 /**
	  * Add new category
	  */
    public static Category add(CmsObject cms, String name, String description) throws Exception
	{	
    	Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		
		try
		{
            // A blank name is logged through ModuleHome.error and then thrown, before any SQL
            // runs.
            if (TextUtils.isBlank(name)) {
                Exception e = new Exception("Category name is not allowed to be empty!");
                ModuleHome.error(e);
                throw e;
            }
            // Rejects a name that an exact lookup already finds; that lookup takes its own
            // connection while this one is held.
            Category checkCategory = get(cms, name);
            if (checkCategory != null) {
                Exception e = new Exception("Category " + name + " already exists!");
                ModuleHome.error(e);
                throw e;
            }

			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_INSERT, Category.class, "SQL_INSERT"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setString(1, name);
			st.setString(2, description);
			st.executeUpdate();
		}
		finally
		{
			// There is no result set to close here, so null is passed.
			ModuleHome.releaseDbConnection(cnn, st, null);
		}
        ModuleHome.debug("Category " + name + " was created!");
		// The insert gives no id back, so the row is read again by name to return a fully loaded
		// object.
		return Category.get(cms, name);		
	}  
	
	
	/**
	 * Deletes a category from database
	 */
	public static void delete(CmsObject cms, String name) throws Exception
	{
		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		
		try
		{
			// An unknown name makes the whole call do nothing, with no error.
			Category category = Category.get(cms, name);
			if (category != null)
			{
                // Messages are removed one at a time through Message.delete, then the subscriber
                // links, and only then the category row, so nothing is left that refers to the
                // removed id.
                List messagesToDelete = Message.findByCategory(cms, category.getId());
                for (Iterator i = messagesToDelete.iterator(); i.hasNext();) {
                    Message.delete(cms, ((Message)i.next()).getId());
                }
                SubscriberCategory.deleteByCategory(cms, category.getId());

				st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_DELETE, Category.class, "SQL_DELETE"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
				st.setInt(1, category.getId());
				st.executeUpdate();
                ModuleHome.debug("Category " + category.getName() + " was deleted!");                
			}
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, null);
		}	    
	}

/**
 * Deletes a category from database
 */
    public static void delete(CmsObject cms, int categoryId) throws Exception
    {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;

        try
        {
            // Same steps as the delete by name, but the category is looked up by id; an unknown id
            // does nothing.
            Category category = Category.get(cms, categoryId);
            if (category != null)
            {
                List messagesToDelete = Message.findByCategory(cms, category.getId());
                for (Iterator i = messagesToDelete.iterator(); i.hasNext();) {
                    Message.delete(cms, ((Message)i.next()).getId());
                }
                SubscriberCategory.deleteByCategory(cms, category.getId());

                st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_DELETE, Category.class, "SQL_DELETE"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                st.setInt(1, category.getId());
                st.executeUpdate();
                ModuleHome.debug("Category " + category.getName() + " was deleted!");
            }
        }
        finally
        {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }
    }

	//================================================================================

	private Category(CmsObject cms, ResultSet rs) throws Exception
	{
	    super();
		// The result set must already be on a row. The name is read here, and the id and
		// description in populateResultSet.
		this.name = rs.getString(COL_NAME);		
        this.cms = cms;
		this.modified = false;
		populateResultSet(rs);
	}
    
	
	private void populateResultSet(ResultSet rs) throws Exception
	{
		id = rs.getInt(COL_ID);
		description = rs.getString(COL_DESCRIPTION);
	}


	//================================================================================

	public List getMessages() throws Exception
	{
		// Not cached: each call queries the messages again.
		return Message.findByCategory(cms, id);
	}


	//================================================================================

	public List getSubscribers() throws Exception
	{
	    // The first call loads subscribers through their SubscriberCategory links and keeps the
	    // list. Later calls return the same list even if the links changed, until refresh().
	    if (subscribers == null) {
	        subscribers = new ArrayList();
	        List subscriberCategories = SubscriberCategory.findByCategory(cms, id);
	        for (Iterator i = subscriberCategories.iterator(); i.hasNext();) {
	            SubscriberCategory subscriberCategory = (SubscriberCategory)i.next();
	            subscribers.add(subscriberCategory.getSubscriber());
	        }
	    }
		return subscribers;
	}
    
    public List getActiveSubscribers() throws Exception
    {
        if (activeSubscribers == null) {
            activeSubscribers = new ArrayList();
            // A cache separate from subscribers, filled from
            // SubscriberCategory.findActiveByCategory.
            List subscriberCategories = SubscriberCategory.findActiveByCategory(cms, id);
            for (Iterator i = subscriberCategories.iterator(); i.hasNext();) {
                SubscriberCategory subscriberCategory = (SubscriberCategory)i.next();
                activeSubscribers.add(subscriberCategory.getSubscriber());
            }
         }
        return activeSubscribers;
    }

	//================================================================================
	/**
	 * Refreshes the list of related subscribers
	 */
    public void refresh() {
        activeSubscribers = null;
        subscribers = null;
    }
	
    public void addSubscriber(Subscriber user) throws Exception {
        // hasSubscriber loads the subscribers cache, so that list exists when the new user is
        // appended. activeSubscribers is left as it is; call refresh() to reload it.
        if (!hasSubscriber(user)) {
            SubscriberCategory.add(cms, this.id, user.getId());
            subscribers.add(user);
        }
    }
	//=========================================================================
	/**
	 * Checks if the category has specified user as a subscriber
	 * @param user
	 * @return	true, if user is a subscriber
	 * 		false, otherwise
	 */
	public boolean hasSubscriber(Subscriber user) throws Exception
	{
		boolean result = false;
		
		try
		{	
			for (Iterator i = getSubscribers().iterator(); i.hasNext();)
			{
				Subscriber subscriber = (Subscriber)i.next();

				if (user.getEmail().equalsIgnoreCase(subscriber.getEmail()))
				{
					result = true;
					break;
				}
			} 
		}
		catch (Exception e)
		{}
		
		return result;
	}
    
    public void save() throws Exception
    {
        Connection cnn = ModuleHome.acquireDbConnection();
         PreparedStatement st = null;
         
         try
         {
             if (TextUtils.isBlank(this.name)) {
                 Exception e = new Exception("Category name is not allowed to be empty!");
                 ModuleHome.error(e);
                 throw e;
             }
             Category checkCategory = get(cms, this.name);
             // A hit on this same row is allowed, so saving without renaming passes. For example,
             // with "News" held by id 7, renaming id 5 to "News" throws, while saving id 7 as
             // "News" succeeds.
             if (checkCategory != null && checkCategory.id != this.id) {
                 Exception e = new Exception("Category " + this.name + " already exists!");
                 ModuleHome.error(e);
                 throw e;
             }
             st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_UPDATE, Category.class, "SQL_UPDATE"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
             st.setString(1, name);
             st.setString(2, description);
             st.setInt(3, id);
             st.executeUpdate();
             // Cleared only after the update has run; if it throws, modified stays true.
             modified = false;
             ModuleHome.debug("Category " + getName() + " was modified!");             
         }
         finally
         {
             ModuleHome.releaseDbConnection(cnn, st, null);
         }
     }    

	//================================================================================
	/**
	 * Returns description. This is an automatically generated method.
	 * @return String
	 */
	public String getDescription()
	{
		return description;
	}
	/**
	 * Returns id. This is an automatically generated method.
	 * @return int
	 */
	public int getId()
	{
		return id;
	}
	/**
	 * Returns name. This is an automatically generated method.
	 * @return String
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Sets description. This is an automatically generated method.
	 * @param value The description to set
	 */
	public void setDescription(String value)
	{
		this.description = value;
		// Only the field changes here; nothing reaches the database until save().
		modified = true;
	}
	/**
	 * Sets name. This is an automatically generated method.
	 * @param value The name to set
	 */
	public void setName(String value)
	{
		this.name = value;
		modified = true;
	}

    public boolean isModified() {
        return modified;
    }
}
