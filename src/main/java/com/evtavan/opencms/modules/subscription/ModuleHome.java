/*
 * OpenCms module action for a subscription module. On initialize or update it reads module
 * parameters into instance fields and detects the database product name through a pooled
 * connection. On update or uninstall it can also run a create or drop SQL script, loaded from the
 * classpath and split into statements. The constructor stores the object in a static singleton,
 * which lets the static getters and getSqlCommand reach the current instance's fields.
 * getSqlCommand looks up per-database SQL overrides in a properties file that sits next to the
 * OpenCms configuration file, loads it on the first call, and falls back to caller-supplied
 * defaults. populateModuleParameters must run before the getters return configured values and
 * before dbType is known.
 */
package com.evtavan.opencms.modules.subscription;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.opencms.configuration.CmsConfigurationManager;
import org.opencms.db.CmsDbPool;
import org.opencms.db.CmsPublishList;
import org.opencms.file.CmsObject;
import org.opencms.main.CmsException;
import org.opencms.main.OpenCms;
import org.opencms.module.A_CmsModuleAction;
import org.opencms.module.CmsModule;
import org.opencms.report.I_CmsReport;

public class ModuleHome extends A_CmsModuleAction
{  
	/**
	 * Marker that splits a script's text into separate statements; runQueries trims each piece and
	 * skips blank ones.
	 */
	private static final String	SQL_QUERIES_SEPARATOR	= "-- SEPARATOR --";

	// //////////////////////////////////////////////////////////////////////
	// Module specific parameters
	// //////////////////////////////////////////////////////////////////////            
	private final static String MODULE_NAME = "com.evtavan.opencms.modules.subscription";
	
	private static final String MODULE_PARAMETER_SUBSCRIPTION_PAGE = "subscriptionPage";
	private static final String MODULE_PARAMETER_SUBSCRIPTION_PAGE_DEFAULT = "";
	
	private static final String MODULE_PARAMETER_UNSUBSCRIPTION_PAGE = "unsubscriptionPage";
	private static final String MODULE_PARAMETER_UNSUBSCRIPTION_PAGE_DEFAULT = "";
	
	private static final String MODULE_PARAMETER_PAGES_FOLDER = "messagesFolder";
	public static final String MODULE_PREFIX = "/system/modules/" + MODULE_NAME + "/";	
	private static final String MODULE_PARAMETER_PAGES_FOLDER_DEFAULT = MODULE_PREFIX + "messages";
	
	private static final String MODULE_PARAMETER_SUBSCRIPTION_MSG = "subscriptionMessage";
	private static final String MODULE_PARAMETER_SUBSCRIPTION_MSG_DEFAULT = "Click on the link to confirm your subscription.";
	
	private static final String MODULE_PARAMETER_UNSUBSCRIPTION_MSG = "unsubscriptionMessage";
	private static final String MODULE_PARAMETER_UNSUBSCRIPTION_MSG_DEFAULT = "Click on the link to confirm your unsubscription.";
	
	private static final String MODULE_PARAMETER_SUBSCRIBE_SUBJECT = "subscribeSubject";
	private static final String MODULE_PARAMETER_SUBSCRIBE_SUBJECT_DEFAULT = "Subscribe";
			
	private static final String MODULE_PARAMETER_UNSUBSCRIBE_SUBJECT = "unsubscribeSubject";
	private static final String MODULE_PARAMETER_UNSUBSCRIBE_SUBJECT_DEFAULT = "Unsubscribe";
	
	private static final String MODULE_PARAMETER_SUBSCRIPTION_EMAIL = "subscriptionEmail";
	private static final String MODULE_PARAMETER_SUBSCRIPTION_EMAIL_DEFAULT = "info@mailer.example";
	
	private static final String MODULE_PARAMETER_DROP_DATABASE = "dropdb";
	private static final String MODULE_PARAMETER_DROP_DATABASE_DEFAULT = null;

	private static final String MODULE_PARAMETER_CREATE_DATABASE = "createdb";
	private static final String MODULE_PARAMETER_CREATE_DATABASE_DEFAULT = null;

	/**
	 * Resolved in the directory of the OpenCms configuration file on disk, not on the classpath.
	 */
	private static final String MODULE_SELECT_QUERIES_FILE = "subscription-sql.properties";
	
	private static final String MODULE_PARAMETER_DEFAULT_ENCODING = "defaultEncoding";
	
	// //////////////////////////////////////////////////////////////////////
	// Module specific parameters/////////////////////////////////////////////////////////////////////////////////////////////////
	
	private static Log	log = LogFactory.getLog ( ModuleHome.class );	
	
	// ----- the following fields are the internal fields to hold the module parameters values -----
	private String		messageFolderName	  	= null;
	private String		subscriptionPage   	  	= null;
	private String		unsubscriptionPage    	= null;

	/**
	 * subscription subject 
	 */
	private String		subscribeSbj	  		= null;
	
	/**
	 * unsubscription subject
	 */	
	private String		unsubscribeSbj	  		= null;
	
	/**
	 * confirming subscription text message 
	 */	
	private String		subscriptionMsg	  		= null;
	
	/**
	 * confirming unsubscription text message 
	 */
	private String		unsubscriptionMsg  		= null;
		
	/**
	 * Email address used to send emails
	 */
	private String		subscriptionEmail		= null;	
	private boolean		doDropDB				= false;
	private boolean		doCreateDB				= false;
	/**
	 * Lower-cased database product name shared by all instances; it prefixes script resource names
	 * and property keys, and stays null until populateModuleParameters runs.
	 */
	private static String dbType				= null;
	
	private String		defaultEncoding			= null;
	
	// SQL
	private static final String		CREATE_TABLES_SCRIPT_SUFFIX	= ".create_tables.sql";
	private static final String		DROP_TABLES_SCRIPT_SUFFIX	= ".drop_tables.sql";	
	/**
	 * Loaded on the first getSqlCommand call; null until then.
	 */
	private Properties selectQueries = null;
	/**
	 * Set by the constructor, so the most recently constructed instance is the one the static
	 * getters read.
	 */
	private static ModuleHome instance = null;
	public static ModuleHome getInstance()
	{
		return instance;
	}
	private void loadSelectQueries ()
		throws IOException
	{
		// The field is assigned before the file is opened, so if opening fails it stays a non-null
		// empty set; later calls then do not retry, and every lookup falls back to the defaults.
		selectQueries = new Properties();
		File config = new File( OpenCms.getSystemInfo().getConfigurationFileRfsPath() );
		// The parent directory of the configuration file is joined with the fixed file name, for
		// example conf/opencms.xml gives conf/subscription-sql.properties.
		InputStream in = new FileInputStream (config.getParent() + File.separator + MODULE_SELECT_QUERIES_FILE);
		try
		{
			selectQueries.load( in );
		}
		finally
		{
			in.close();
		}
	}
	// Retrieves SQL select command for specified type of database and specified entity type		
	// use this method in the case simple unlimited select command
	public static String getSqlCommand(String defCommand, Class entityType, String commandName)
		throws Exception
	{
		// Wraps the single command and name in one-element arrays so both overloads share one
		// lookup path.
		return getSqlCommand(new String[] { defCommand }, entityType, new String[] { commandName });
	}
	
	
	// use this method for complex, multi-part sql command
	public static String getSqlCommand(String[] defCommands, Class entityType, String[] commandNames)
		throws Exception
	{
		// Starts as all defaults joined with leading spaces; this value is returned if loading the
		// properties fails, because the reset to empty happens only after loading succeeds.
		String result = "";
		for (int i = 0; i < defCommands.length; i++)
		{
			result += " " + defCommands[i];
		}				
		
		ModuleHome home = ModuleHome.getInstance();
		// Static callers depend on a constructed instance; without one no SQL is produced at all.
		if (home == null)
			throw new Exception("module was not initialized.");		
		
		String className = null, query = null;
		try
		{
			
			if (home.selectQueries == null)
				home.loadSelectQueries();											
			
			// The substring keeps the leading dot, so com.a.Subscriber gives ".Subscriber" and the
			// later key reads like "mysql.SUBSCRIBER.SELECT" when dbType is "mysql" and the
			// command name is "select".
			className = entityType.getName().substring(entityType.getName().lastIndexOf("."));
			result = "";
			// defCommands and commandNames are paired by index, and each part picks its override
			// or its default on its own; with parts {select, where}, where only select is
			// overridden, the result is the select override followed by the default where text.
			for (int i = 0; i < commandNames.length; i++)
			{
				query = home.selectQueries.getProperty(dbType + className.toUpperCase() + "." + commandNames[i].toUpperCase());
				if (query == null)
				{
					result += " " + defCommands[i];
					ModuleHome.debug("Using default select query: " + result);
				}
				else
				{
					result += " " + query;
					ModuleHome.debug("Using select query from properties file: "+result);					
				}
			}								
		} catch (IOException ioe)
		{
			// The IOException is logged and swallowed, so the caller still gets the default
			// commands.
			ModuleHome.error("can't load select SQL queries", ioe);
		}
		return result;
	}			
										
	
	// populates module fields from module parameters
	private void populateModuleParameters()
		throws Exception
	{					
		CmsModule module = OpenCms.getModuleManager().getModule(MODULE_NAME);		

		debug("populating module parameters");
		// The connection is opened only to read the product name, for example "MySQL" becomes
		// "mysql", and it is closed right after.
		Connection testConn=acquireDbConnection ();
		try
		{
			dbType =testConn.getMetaData().getDatabaseProductName().toLowerCase();
		}
		finally
		{
			testConn.close();
		}
		String doDropData = module.getParameter( MODULE_PARAMETER_DROP_DATABASE, MODULE_PARAMETER_DROP_DATABASE_DEFAULT );
		// Any value at all, even "false", turns the flag on; only a missing parameter leaves it
		// off, since the default is null.
		doDropDB = doDropData!=null;
		String doCreateData = module.getParameter( MODULE_PARAMETER_CREATE_DATABASE, MODULE_PARAMETER_CREATE_DATABASE_DEFAULT );
		doCreateDB = doCreateData!=null;
		messageFolderName = module.getParameter( MODULE_PARAMETER_PAGES_FOLDER, MODULE_PARAMETER_PAGES_FOLDER_DEFAULT );
		debug( "messageFolderName=" + getMessageFolderName() );		
		
		subscriptionPage = module.getParameter ( MODULE_PARAMETER_SUBSCRIPTION_PAGE, MODULE_PARAMETER_SUBSCRIPTION_PAGE_DEFAULT );
		debug( "subscriptionPage=" + getSubscriptionPage() );
		
		unsubscriptionPage = module.getParameter ( MODULE_PARAMETER_UNSUBSCRIPTION_PAGE, MODULE_PARAMETER_UNSUBSCRIPTION_PAGE_DEFAULT );
		debug( "unsubscriptionPage=" + getUnsubscriptionPage() );
		
		subscribeSbj = module.getParameter ( MODULE_PARAMETER_SUBSCRIBE_SUBJECT, MODULE_PARAMETER_SUBSCRIBE_SUBJECT_DEFAULT );
		debug( "subscribeSbj=" + getSubscribeSbj() );
		
		unsubscribeSbj = module.getParameter ( MODULE_PARAMETER_UNSUBSCRIBE_SUBJECT, MODULE_PARAMETER_UNSUBSCRIBE_SUBJECT_DEFAULT );
		debug( "unsubscribeSbj=" + getUnsubscribeSbj() );		
		
		subscriptionMsg = module.getParameter ( MODULE_PARAMETER_SUBSCRIPTION_MSG, MODULE_PARAMETER_SUBSCRIPTION_MSG_DEFAULT );
		debug( "subscriptionMsg=" + getSubscriptionMsg() );
		
		unsubscriptionMsg = module.getParameter( MODULE_PARAMETER_UNSUBSCRIPTION_MSG, MODULE_PARAMETER_UNSUBSCRIPTION_MSG_DEFAULT );
		debug( "unsubscriptionMsg=" + getUnsubscriptionMsg() );
				
		
		subscriptionEmail = module.getParameter( MODULE_PARAMETER_SUBSCRIPTION_EMAIL, MODULE_PARAMETER_SUBSCRIPTION_EMAIL_DEFAULT );
		debug( "subscriptionEmail=" + getSubscriptionEmail() );
		// Falls back to UTF-8 when the parameter is absent.
		defaultEncoding = module.getParameter( MODULE_PARAMETER_DEFAULT_ENCODING, "UTF-8" );		
		debug( "defaultEncoding=" + getDefaultEncoding() );
		info ("module parameters was populated");
	}
	
	private String readFileToString (InputStream stream)
		throws FileNotFoundException, IOException
	{
		// getResourceAsStream returns null for a missing resource, and that case is reported as a
		// missing script for the current dbType.
		if ( stream == null )
			throw new FileNotFoundException( "no SQL script for database " + dbType );
		// No charset is given, so the script bytes are decoded with the platform default encoding,
		// one char at a time.
		Reader reader = new BufferedReader( new InputStreamReader( stream ) );
		StringBuffer buff = new StringBuffer ();
		try
		{
			int ord = 0;
			while ( (ord = reader.read()) != -1 )
			{
				buff.append( ( char ) ord );
			}
			return buff.toString();
		}
		finally // close file
		{
			reader.close();
		}					
	}
	
	/**
	 * Each non-blank piece runs as its own Statement on a single auto-commit connection, so a
	 * failing statement stops the loop while the earlier ones stay committed.
	 */
	private void runQueries (String[] queries)
		throws SQLException
	{
		Connection cn = acquireDbConnection();		
		try
		{
			for ( int i = 0; i < queries.length; i++ )
			{
				String cq = queries[ i ].trim();
				// Skips pieces that are empty after trimming, such as whitespace after the last
				// separator.
				if ( !cq.equalsIgnoreCase( "" ) )
				{
					Statement st = cn.createStatement();
					try
					{
						st.executeUpdate( cq );
					}
					finally
					{
						st.close();
					}
				}
			}		
		}
		finally
		{
			// Only the connection is passed; each statement was already closed in its own finally
			// block.
			releaseDbConnection( cn, null, null );
		}
	}

	
	// executes appropriate SQL query to initialize tables in databases
	private void initDatabase()
		throws Exception
	{
		try
		{									
			// The name has no leading slash, so it resolves against this class's package, for
			// example "mysql.create_tables.sql" in the same package directory.
			runQueries( readFileToString ( ModuleHome.class.getResourceAsStream (dbType + CREATE_TABLES_SCRIPT_SUFFIX)).split(SQL_QUERIES_SEPARATOR ) );			
		}
		catch ( FileNotFoundException fne )
		{
			// The three catches turn the read, load and execution failures into one Exception
			// type, keeping the cause.
			throw new Exception ("can't find SQL queries file. Error: " + fne.getMessage(), fne);
		}
		catch ( IOException ioe )
		{
			throw new Exception ("can't load SQL queries file. Error: " + ioe.getMessage(), ioe);
		}
		catch ( SQLException sqe )
		{
			throw new Exception ("can't execute SQL queries. Error: " + sqe.getMessage(), sqe);
		}
		info ("module DB tables have been successfully initialized");						
	}
	
	// drop appropriate tables in databases
	private void uninitDatabase()
		throws Exception
	{
		try
		{									
			// Same flow as initDatabase but with the drop script.
			runQueries( readFileToString ( ModuleHome.class.getResourceAsStream (dbType + DROP_TABLES_SCRIPT_SUFFIX)).split(SQL_QUERIES_SEPARATOR ) );			
		}
		catch ( FileNotFoundException fne )
		{
			throw new Exception ("can't find SQL queries file. Error: " + fne.getMessage(), fne);
		}
		catch ( IOException ioe )
		{
			throw new Exception ("can't load SQL queries file. Error: " + ioe.getMessage(), ioe);
		}
		catch ( SQLException sqe )
		{
			throw new Exception ("can't execute SQL queries. Error: " + sqe.getMessage(), sqe);
		}
		info ("module DB tables have been successfully uninitialized");				
	}
	
	
	public void repairDatabase()
		throws Exception
	{
		try
		{									
			// The drop runs before the create, so existing tables are removed first; if the drop
			// fails, the create script is never read.
			runQueries( readFileToString ( ModuleHome.class.getResourceAsStream (dbType + DROP_TABLES_SCRIPT_SUFFIX)).split(SQL_QUERIES_SEPARATOR ) );
			runQueries( readFileToString ( ModuleHome.class.getResourceAsStream (dbType + CREATE_TABLES_SCRIPT_SUFFIX)).split(SQL_QUERIES_SEPARATOR ) );
		}
		catch ( FileNotFoundException fne )
		{
			throw new Exception ("can't find SQL queries file. Error: " + fne.getMessage(), fne);
		}
		catch ( IOException ioe )
		{
			throw new Exception ("can't load SQL queries file. Error: " + ioe.getMessage(), ioe);
		}
		catch ( SQLException sqe )
		{
			throw new Exception ("can't execute SQL queries. Error: " + sqe.getMessage(), sqe);
		}
		info ("module DB tables have been successfully re-uninitialized");			
	}
	
	////////////////////////////////////////////////////////////
	public ModuleHome()
	{
		super();
		// Publishes this object as the singleton used by every static getter.
		instance = this;		
	}
	 
	
	// Checks the user name and password by logging the user in to OpenCms
	public static boolean authorizeUser(CmsObject cms, String userName, String password)
	{
		try
		{
			// Returns true on a successful login and false on CmsException; other exceptions
			// propagate to the caller.
			cms.loginUser( userName, password );
			return true;
		}
		catch ( CmsException e )
		{
			return false;
		}
	}
	
	/**
	 * Remove user from session.
	 */
	public static void unauthorizeUser(CmsObject cms, HttpServletRequest request)
	{
		// Passing false means no new session is created just to be invalidated.
		HttpSession session = request.getSession(false);		
		if (session == null)
			return;
		session.invalidate();
	}	
	
	public static void debug (String msg)
	{		
		log.debug (msg);
	}
	
	public static void info (String msg)
	{		
		log.info (msg);
	}
	
	public static void error (Throwable error)
	{
		// Delegates with a generic message so both overloads log through the same path.
		error ("an error has occured", error);
	}

	public static void error (String msg, Throwable error)
	{		
		log.error (msg, error);
	}	
	

	/**
	 * Acquire database connection from db connection pool
	 */
	public synchronized static Connection acquireDbConnection ()
		throws SQLException
	{
		// The method is synchronized on the class, so callers obtain pool connections one at a
		// time.
		try
		{
			Connection cnn = OpenCms.getSqlManager().getConnection( CmsDbPool.getDefaultDbPoolName() );
			// Auto-commit is forced on, so each statement run through this connection commits
			// immediately.
			cnn.setAutoCommit ( true );
			return cnn;
		}
		catch ( Throwable e )
		{
			System.err.println ( "An erorr occured while acquiring a database connection:" );
			e.printStackTrace ( System.err );
			// Any Throwable, runtime errors included, is printed to stderr and rethrown as an
			// SQLException with the cause attached.
			throw new SQLException ( "can't acquire a database connection", e );
		}
		
	}

	public static void releaseDbConnection (Connection cnn, PreparedStatement st, ResultSet rs)
	{
		// Resources close in the order result set, statement, connection; each null is skipped and
		// each close failure is ignored so the later ones still close.
		if ( rs != null )
			try
			{
				rs.close();
			}
			catch (SQLException sqle)
			{
			}

		if ( st != null )
			try
			{
				st.close();
			}
			catch (SQLException sqle)
			{
			}

		if ( cnn != null )
			try
			{
				cnn.close();
			}
			catch (SQLException sqle)
			{
			}
	}

	
	
	// ---------------------------------------- module parameters getters ---------------------------------------
	public static String getMessageFolderName()
	{
		// The getters dereference the singleton, so calling them before any instance exists throws
		// NullPointerException; fields stay null until parameters are populated.
		return getInstance().messageFolderName;
	}
	public static String getSubscriptionPage()
	{
		return getInstance().subscriptionPage;
	}
	public static String getDefaultEncoding()
	{
		return getInstance().defaultEncoding;
	}
	public static String getSubscriptionEmail()
	{
		return getInstance().subscriptionEmail;
	}
	public static String getSubscriptionMsg()
	{
		return getInstance().subscriptionMsg;
	}
	public static String getUnsubscriptionMsg()
	{
		return getInstance().unsubscriptionMsg;
	}
	public static String getSubscribeSbj()
	{
		return getInstance().subscribeSbj;
	}
	public static String getUnsubscribeSbj()
	{
		return getInstance().unsubscribeSbj;
	}
	
	// ---------------------------------------- abstract methods implementations --------------------------------------
	
	/* (non-Javadoc)
	 * @see org.opencms.module.I_CmsModuleAction#initialize(org.opencms.file.CmsObject, org.opencms.configuration.CmsConfigurationManager, org.opencms.module.CmsModule)
	 */
	public void initialize(CmsObject cms, CmsConfigurationManager configManager, CmsModule module)
	{
		try
		{			
			// Failures are logged and not rethrown, so the module stays registered with possibly
			// unset fields.
			populateModuleParameters();
			log.info( "module initialized" );								
		} catch (Exception e)
		{
			log.error ("module was failed to initialize by error: " + e.getMessage(), e);						
		}
	}	
	

	/**
	 * @see org.opencms.module.I_CmsModuleAction#moduleUninstall(org.opencms.module.CmsModule)
	 */
	public void moduleUninstall(CmsModule module)
	{
		try
		{						
			// Uses the flag from the last populate call; uninstall does not re-read the
			// parameters.
			if (doDropDB)
			{
				uninitDatabase ();
				log.info ("module database uninstalled");			
			}
			log.info ("module uninstalled");			
		}
		catch ( Exception ce )
		{
			error ("can't uninitialize module", ce);			
		}
	}

	/**
	 * @see org.opencms.module.I_CmsModuleAction#moduleUpdate(org.opencms.module.CmsModule)
	 */
	public void moduleUpdate(CmsModule module)
	{	
		try
		{						
			// Parameters and dbType are re-read before the createdb check, so the script matches
			// the current database.
			populateModuleParameters();
			if (doCreateDB)
			{			
				// initDatabase runs only when createdb is set; without it an update just refreshes
				// the cached parameters.
				initDatabase ();		
				log.info ("module database installed");
			}
			info ("module re-initialized");			
		}
		catch ( Exception ce )
		{
			error ( "can't re-initialize module", ce );			
		}
	}

	/**
	 * @see org.opencms.module.I_CmsModuleAction#publishProject(org.opencms.file.CmsObject, org.opencms.db.CmsPublishList, int, org.opencms.report.I_CmsReport)
	 */
	public void publishProject(CmsObject cms, CmsPublishList publishList, int publishId, I_CmsReport report)
	{
		// Publishing only logs; no module state changes.
		log.info( "module published" );				
	}

	/**
	 * @see org.opencms.module.I_CmsModuleAction#shutDown(org.opencms.module.CmsModule)
	 */
	public void shutDown(CmsModule module)
	{	
		// Shutdown only logs; pooled connections are released per call elsewhere in this class.
		log.info( "module stopped" );		
	}	
	
	public static String getUnsubscriptionPage()
	{
		return getInstance().unsubscriptionPage;
	}
	public static String getDbType()
	{
		// Static, so it is readable without an instance, but it is null until
		// populateModuleParameters has run.
		return dbType;
	}
	
	 
}
