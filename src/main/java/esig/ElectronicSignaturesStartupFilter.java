/*
 * Prepares the database objects and metadata the signature component needs once services are
 * loaded. When called with extraAfterServicesLoadInit and a workspace is available, it makes sure
 * the xESigHasElectronicSignatures metadata field exists, creates the signatures table and the
 * ESIG_SEQ counter on the system database, and raises or clears an alert about the configured
 * checksum algorithm. initDBConnection stores the system-database workspace in m_dbCSWorkspace,
 * and that must happen before the counter methods run. Configuration failures are logged and
 * raised as a ServiceException through showError.
 */
package esig;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.Log;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.IdcBigIntCounter;
import zendatra.data.IdcCounterUtils;
import zendatra.data.Workspace;
import zendatra.provider.Provider;
import zendatra.provider.Providers;
import zendatra.server.IdcExtendedLoader;
import zendatra.server.Service;
import zendatra.server.alert.AlertUtils;
import zendatra.shared.ComponentClassFactory;
import zendatra.shared.FilterImplementor;
import zendatra.shared.MetaFieldUtils;
import zendatra.shared.SharedObjects;

import java.math.BigInteger;
import java.util.Properties;

/**
 * This Filter sets up at startup the metadata field, the data table
 * and the sequence counter needed by the component.
 */
public class ElectronicSignaturesStartupFilter implements FilterImplementor
{
	/**
	 * Column names of a metadata-field definition. loadMetaProps pairs them by index with
	 * m_hasSignaturesMetaInfo, so both arrays must keep the same length and order.
	 */
	protected String[] m_metaFieldKeys = { "dName", "dComponentName",
			"dCaption", "dType", "dIsRequired", "dIsEnabled", "dIsSearchable", "dIsOptionList",
			"dDefaultValue", "dOptionListKey", "dOptionListType", "dOrder" }; 

	/**
	 * Definition values for the field, one for each key above at the same position.
	 */
	protected String[] m_hasSignaturesMetaInfo = { "xESigHasElectronicSignatures", "ElectronicSignatures",
			"wwESigHasSignaturesFieldLabel", "Int", "0", "0", "0", "0", "0", "", "", "10420" };

	/** This is the Workspace reference for accesing the System Database pool. */
	protected Workspace m_dbCSWorkspace = null;

	/**
    * doFilter
    * 
    * Is where all the code for the processing is done.
    */
	@Override
	public int doFilter( Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		trace(false,"doFilter","Function entry ...");

		String param = null;
		Object paramObj = cxt.getCachedObject("filterParameter");
		if ((paramObj != null) && (paramObj instanceof String))
		{
			param = (String)paramObj;
			trace(false,"doFilter","Called with param = "+param);

			Service s = null;
			IdcExtendedLoader loader = null; 

			/* If called from a loader, use its workspace when none was given */
			if( cxt instanceof IdcExtendedLoader )
			{
				// A loader context supplies its own workspace when the caller passed none.
				loader = (IdcExtendedLoader)cxt;
				if( ws == null )
				{
					ws = loader.getLoaderWorkspace();
				}
			}
			else if( cxt instanceof Service )
			{
				s = (Service)cxt;
			}
			
			// not called from a loader, so we need to create its instance manually here.
			if(loader == null)
			{
				// Outside a loader, an IdcExtendedLoader instance is built through the component
				// class factory; the message key is the error raised if construction fails.
				loader = (IdcExtendedLoader)
					ComponentClassFactory.createClassInstance("IdcExtendedLoader", "zendatra.server.IdcExtendedLoader",
							"!csCustomInitializerConstructionError");
			}
			
			if (param.equals("extraAfterServicesLoadInit"))
			{
				/* Install the rest of the resources. */
				trace(false,"doFilter","Called with 'extraAfterServicesLoadInit'");
				// Without a workspace the whole setup is skipped silently, including the
				// checksum-algorithm alert.
				if (ws != null)
				{
					/* Add a ESigHasSignatures metadata field in case it is not already there: */
					doMetadataFieldSetup(ws);
						
					/* Check table and counter are set: */
					doCheckDatabase( loader, ws, binder, cxt);
					// Runs only after table and counter setup; if doCheckDatabase throws, the
					// alert is left as it was.
					validateChecksumAlgorithm();
				}
			}
		}

		return CONTINUE;
	}

	/**
	 * doMetadataFieldSetup
	 * 
	 * This function performs the addition of the ESigHasSignatures DocMetaDefinition,
	 * if not already there.
	 * This is an Int metadata field that is set to 0 when a document is checked in.
	 * 
	 */
	protected void doMetadataFieldSetup(Workspace ws) throws DataException, ServiceException
	{
		trace(false,"doMetadataFieldSetup","Function Entry ...");

		/* Add our Signed state field:
		 * We will add it if not already present.
		 */
		if(MetaFieldUtils.hasDocMetaDef("xESigHasElectronicSignatures") == false)
		{
			try
			{
				trace(false, "doMetadataFieldSetup", "Create HasElectronicSignatures field");

				Properties props = loadMetaProps(m_metaFieldKeys, m_hasSignaturesMetaInfo);
				MetaFieldUtils.updateMetaDataFromProps(ws, null, props, "xESigHasElectronicSignatures", true);
			}
			catch (DataException de)
			{
				trace(false, "doMetadataFieldSetup", "Unexpected DataException " + de);
				// Both exception types are rewrapped into one localized ServiceException with the
				// original exception as the message argument, so startup fails with a single
				// component-specific message.
				String errMsg = LocaleUtils.encodeMessage( "csESigErrUnexpectedExceptionAddingMetadataField", null, de ); 
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
			catch (ServiceException se)
			{
				trace(false, "doMetadataFieldSetup", "Unexpected ServiceException " + se);
				String errMsg = LocaleUtils.encodeMessage( "csESigErrUnexpectedExceptionAddingMetadataField", null, se ); 
				throw new ServiceException(LocaleResources.localizeMessage(errMsg, null));
			}
		}

		trace(false, "doMetadataFieldSetup", "Normal Exit");
	}

	/**
	 * doCheckDatabase
	 * 
	 * This function sets up the required table and the ESIG_SEQ sequence counter
	 * on the system database.
	 */
   protected void doCheckDatabase( IdcExtendedLoader loader, Workspace ws, DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		trace(false,"doCheckDatabase","Function entry ,,,");
		
		/* First we will initialize our system database connection */
		initDBConnection();

		try
      {
			trace(false,"doCheckDatabase","Calling checkAndCreateTable( )");
			checkAndCreateTable();
			
			trace(false,"doInstall","Calling checkAndCreateSequenceCounters( )");
			checkAndCreateCounter("ESIG_SEQ");
			trace(false,"doCheckDatabase","Component Configuration Complete.");
      }
      catch( Exception e )
      {
      	// show error ...
			trace(false,"doCheckDatabase","Fatal Error: Unexpected Exception "+e);
	      
			String errMsg = LocaleUtils.encodeMessage( "csSctErrUnexExceptionInitingDatabaseProvider", null, e ); 
         showError(LocaleResources.localizeMessage( errMsg, null));
      }

		trace(false,"doCheckDatabase","Normal exit ...");

		return;
	}

	private void validateChecksumAlgorithm() throws DataException, ServiceException
	{
		// MD5 and SHA-1 raise a persistent alert, and any other value, including unset, deletes
		// it, so changing the setting clears the alert on the next run. The comparison is exact,
		// so a lowercase md5 does not raise it.
		String algorithm = SharedObjects.getEnvironmentValue("Checksum_Algorithm");
		if (algorithm != null && (algorithm.equals("MD5") || algorithm.equals("SHA-1")))
		{
			AlertUtils.setAlertSimple("ElectronicSignatures_InvalidChecksumAlgoritm", "csESigInvalidChecksumAlgorithm", null,
					1);
		}
		else
		{
			AlertUtils.deleteAlertSimple("ElectronicSignatures_InvalidChecksumAlgoritm");
		}		
	}
   
	/**
    * Calls our ESigTableWriter utility class to create the signatures table.
	 * @throws ServiceException 
    *
    */
	private void checkAndCreateTable() throws DataException, ServiceException
	{
		ESigTableWriter tblWriter;
		
		trace(false,"checkAndCreateTable","Function Entry - Creating SctTableWriter");

		tblWriter = new ESigTableWriter(false);
      trace(false,"checkAndCreateTables","Calling ESigTableWriter.createTable( )");
      tblWriter.createTable();
		
		trace(false,"checkAndCreateTables","Normal exit ...");
    return;
	}
	/**
	 * checkAndCreateCounter
	 * 
	 * Using the IdcCounters utility class, checks for the existence of a given counter in the 
	 * system database.  If not found, it creates it starting at 1.  If found with a different
	 * increment, it registers it again with the next value and the expected increment.
	 *
	 * @param counterName 	The name of the counter to check and/or create.
	 */
	private void checkAndCreateCounter( String counterName ) throws DataException
	{
		/* By default we will define the sequence counter to allocate
		 * primary key values in blocks of 1 ...
		 */
		int blockSize = 1;

		trace(false,"checkAndCreateCounter","Using blockSize "+blockSize);
		
		trace(false,"checkAndCreateCounter","Checking for existing counter "+counterName);
		// The counter is looked up in the system-database workspace set by initDBConnection, not
		// in the workspace passed to the filter.
		IdcBigIntCounter ctr = IdcCounterUtils.getBigIntCounter(m_dbCSWorkspace,counterName);
		if( ctr == null )
		{
			trace(false,"checkAndCreateCounter","Creating counter "+counterName);
			// A new counter starts at 1 with an increment of 1. A false result is only traced, so
			// startup continues without the counter.
			if( IdcCounterUtils.registerCounter(m_dbCSWorkspace,counterName,BigInteger.ONE,blockSize) == false )
			{
				trace(false,"checkAndCreateCounter","INTERNAL ERROR: Counter "+counterName+" *NOT* created");
			}
			else
			{
				trace(false,"checkAndCreateCounter","Counter "+counterName+" created");
			}
		}
		else
		{
			trace(false,"checkAndCreateCounter","Found existing counter "+counterName);
			// An existing counter with a different increment, for example 10, is registered again
			// starting from its next value with increment 1, so numbering resumes instead of
			// restarting at 1.
			if(ctr.m_increment != blockSize)
			{
				trace(false,"checkAndCreateCounter","Changing increment from "+ctr.m_increment+" to "+blockSize);
				BigInteger nxtVal = ctr.nextValue(m_dbCSWorkspace);
				trace(false,"checkAndCreateCounter","Got counter nextValue "+nxtVal);
				if( IdcCounterUtils.registerCounter(m_dbCSWorkspace,counterName,nxtVal,blockSize) == false )
				{
					trace(false,"checkAndCreateCounter","INTERNAL ERROR: Counter "+counterName+" *NOT* recreated");
				}
			}
		}
	}

	private void initDBConnection() throws ServiceException
	{
		trace(false,"initDBConnection","Checking SystemDatabase Provider");
		
		// A missing provider and a provider without a workspace both end in showError, which
		// throws, so m_dbCSWorkspace is non-null whenever this method returns normally.
		Provider p = Providers.getProvider("SystemDatabase");
		if (p != null)
		{
			m_dbCSWorkspace = (Workspace)p.getProvider();

			if (m_dbCSWorkspace == null)
			{
				String errMsg = LocaleUtils.encodeMessage( "csSctErrCannotConnectToSystemDatabaseWorkspace", null );
				showError(LocaleResources.localizeMessage(errMsg, null));
			}
		}
		else
		{
			String errMsg = LocaleUtils.encodeMessage( "csSctErrNoSystemDatabaseProvider", null );
			showError(LocaleResources.localizeMessage(errMsg, null));
      }
	}
   
		
protected Properties loadMetaProps(String[] keys, String[] values)
	throws ServiceException
	{
		// Mismatched lengths throw through showError before any entry is read, so the loop never
		// indexes past the shorter array.
		if (keys.length != values.length)
		{
			showError("Unequal key and value counts in Properties load");
		}
		Properties p = new Properties();
		for (int idx = 0; idx < keys.length; ++idx)
		{
			p.put(keys[idx], values[idx]);
		}
		return p;
	}

	/**
	 * Logs the wrapped, localized message and then throws it, so a call to this method always ends
	 * the caller's current path.
	 */
	protected void showError( String msg) throws ServiceException
	{
		String errMsg = LocaleUtils.encodeMessage( "csESigErrConfiguringElectronicSignatures", null, msg ); 
		Log.error( LocaleResources.localizeMessage( errMsg, null) );

		throw new ServiceException(LocaleResources.localizeMessage( errMsg, null) );
	}


	/** 
    * Return version info.
    *
    */
   public static Object idcVersionInfo(Object context) 
   {
		String ch="$Rev: 172254 $";
      return "releaseInfo=dev,"+
      		 "releaseRevision="+ch;
   }

	/**
	 * trace
	 * 
	 * This is just a dressed-up trace log report.
	 */
	protected void trace(boolean force, String caller, String msg)
	{
		// Prefixes each message with the class and caller name and writes it to the
		// electronicsignatures trace section; force also echoes it to standard output, and every
		// call in this class passes false.
		String origin = getClass().getName()+"."+caller+"( )";
		String fullMsg = origin+" - "+msg;

		Report.trace("electronicsignatures",fullMsg,null);
		
		if( force )
		{
			// output on out console also
			System.out.println(fullMsg);
		}
	}
	protected void trace(String caller, String msg)
	{
		trace(false,caller,msg);
	}
}
