/*
 * Maps rows of the encoding table to objects with an id, name and description. The static finders,
 * add and delete each take a connection from ModuleHome and release it in a finally block.
 * Deleting an encoding first removes the subscribers tied to it through
 * Subscriber.deleteByEncoding, then the encoding row. Setters only change fields and set the
 * modified flag; save() checks the name and writes the row.
 */
package com.evtavan.opencms.modules.subscription.om;

import com.evtavan.opencms.modules.subscription.ModuleHome;
import com.evtavan.opencms.modules.subscription.util.TextUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.opencms.file.CmsObject;

/**
 * This class represents an encoding
 * 
 * An encoding contains:
 * <ul>
 * <li> <b>Name</b> - name of the encoding
 * <li> <b>Description</b> - description of the encoding
 * </ul>
 */
public class Encoding
    implements NamedEntry
{

	//Special variables used by this class to load and save itself	 
	static String TABLE_NAME = "SUBSCRIPTION_ENCODING";
	/**
	 * Column positions matching the ID, NAME, DESCRIPTION order shared by every SELECT below.
	 */
	private static int COL_ID = 1;
	private static int COL_NAME = 2;
	private static int COL_DESCRIPTION = 3;
    private static String SQL_FIND_ALL = "SELECT ID,NAME,DESCRIPTION FROM " + TABLE_NAME;
    private static String SQL_FIND_BY_ID = "SELECT ID,NAME,DESCRIPTION FROM " + TABLE_NAME + " WHERE ID=?";
    private static String SQL_FIND_BY_NAME = "SELECT ID,NAME,DESCRIPTION FROM " + TABLE_NAME + " WHERE NAME=?";
    /**
     * ID is given as NULL, so add() reads the new row back by name to get its id.
     */
    private static String SQL_INSERT = "INSERT INTO " + TABLE_NAME + " (ID,NAME,DESCRIPTION) VALUES (NULL,?,?)";
    private static String SQL_UPDATE = "UPDATE " + TABLE_NAME + " SET NAME=?,DESCRIPTION=? WHERE ID=?";
    private static String SQL_DELETE = "DELETE FROM " + TABLE_NAME + " WHERE ID=?";
	
	//fields
	private int id;
	private String name;
	private String description;
	
	private CmsObject cms;
    /**
     * Set by the setters and cleared by save(); save() writes the row regardless of it.
     */
    private boolean modified = false;
	
	
	/**
	 * Builds list of all available encodings
	 */	
	public static List findAll(CmsObject cms) throws Exception
	{
		List result = new ArrayList();

		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_FIND_ALL, Encoding.class, "SQL_FIND_ALL"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			rs = st.executeQuery();
			while (rs.next())
			{
				// Each row is reloaded by id, which takes a second connection while this one is
				// open. An empty table gives an empty list.
				Encoding item = Encoding.get(cms, rs.getInt(COL_ID));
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
	 * Builds encoding object from specified database entry 
	 */
	public static Encoding get(CmsObject cms, int id) throws Exception
	{
		Encoding result = null;

		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_FIND_BY_ID, Encoding.class, "SQL_FIND_BY_ID"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setInt(1, id);
			rs = st.executeQuery();
			// Returns null when no row has this id.
			if (rs.next())
			{
				result = new Encoding(cms, rs);
			}
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}


		return result;
	}
	
	public static Encoding get(CmsObject cms, String name) throws Exception
	{
		Encoding result = null;

		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		ResultSet rs = null;

		try
		{
			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_FIND_BY_NAME, Encoding.class, "SQL_FIND_BY_NAME"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setString(1, name);
			rs = st.executeQuery();
			// Only the first match is used if several rows share the name; null when none matches.
			if (rs.next())
			{
				result = new Encoding(cms, rs);
			}
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, rs);
		}


		return result;
	}

	 
	 /**
	  * Add new encoding
	  */
    public static Encoding add(CmsObject cms, String name, String description) throws Exception
	{	
    	Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		
		try
		{
            // A blank name is logged and then thrown before any SQL runs.
            if (TextUtils.isBlank(name)) {
                Exception e = new Exception("Encoding name is not allowed to be empty!");
                ModuleHome.error(e);
                throw e;
            }
            // Rejects a name that already exists; the lookup takes its own connection while this
            // one is held.
            Encoding checkEncoding = get(cms, name);
            if (checkEncoding != null) {
                Exception e = new Exception("Encoding " + name + " already exists!");
                ModuleHome.error(e);
                throw e;
            }

			st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_INSERT, Encoding.class, "SQL_INSERT"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
			st.setString(1, name);
			st.setString(2, description);
			st.executeUpdate();
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, null);
		}
		// The insert returns no id, so the row is read again by name.
		return Encoding.get(cms, name);		
	}  
	
	
    
    /**
     * Deletes an encoding from database
     */
    public static void delete(CmsObject cms, int encodingId) throws Exception
    {
        Connection cnn = ModuleHome.acquireDbConnection();
        PreparedStatement st = null;
        
        try
        {
            Encoding encoding = Encoding.get(cms, encodingId);
            if (encoding != null)
            {
                // Subscribers using this encoding are deleted before the encoding row, so none is
                // left pointing at the removed id. An unknown id does nothing.
                Subscriber.deleteByEncoding(cms, encoding.getId());

                st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_DELETE, Encoding.class, "SQL_DELETE"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
                st.setInt(1, encoding.getId());
                st.executeUpdate();
            }
        }
        finally
        {
            ModuleHome.releaseDbConnection(cnn, st, null);
        }       
    }

	/**
	 * Deletes an encoding from database
	 */
	public static void delete(CmsObject cms, String name) throws Exception
	{
		Connection cnn = ModuleHome.acquireDbConnection();
		PreparedStatement st = null;
		
		try
		{
			Encoding encoding = Encoding.get(cms, name);
			if (encoding != null)
			{
                // Same order as the delete by id: subscribers first, then the encoding row. An
                // unknown name does nothing.
                Subscriber.deleteByEncoding(cms, encoding.getId());

		        st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_DELETE, Encoding.class, "SQL_DELETE"), ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
		        st.setInt(1, encoding.getId());
		        st.executeUpdate();
                
			}
		}
		finally
		{
			ModuleHome.releaseDbConnection(cnn, st, null);
		}	    
	}

	//================================================================================

	private Encoding(CmsObject cms, ResultSet rs) throws Exception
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


	
    public void save() throws Exception
    {
        Connection cnn = ModuleHome.acquireDbConnection();
         PreparedStatement st = null;

         try {
             if (TextUtils.isBlank(this.name)) {
                 Exception e = new Exception("Encoding name is not allowed to be empty!");
                 ModuleHome.error(e);
                 throw e;
             }
             Encoding checkEncoding = get(cms, this.name);

             // A hit on this same row is allowed. For example, with the name held by id 3, saving
             // id 3 passes, while giving id 4 that name throws.
             if (checkEncoding != null && checkEncoding.id != this.id) {
                 Exception e = new Exception("Encoding " + this.name + " already exists!");
                 ModuleHome.error(e);
                 throw e;
             }

             st = cnn.prepareStatement(ModuleHome.getSqlCommand(SQL_UPDATE,
                                                                Encoding.class,
                                                                "SQL_UPDATE"),
                                       ResultSet.TYPE_FORWARD_ONLY,
                                       ResultSet.CONCUR_READ_ONLY);
             st.setString(1, name);
             st.setString(2, description);
             st.setInt(3, id);
             st.executeUpdate();
             // Cleared only once the update has run without an exception.
             modified = false;
         } finally {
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
		// Only the field changes here; nothing is written until save().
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
