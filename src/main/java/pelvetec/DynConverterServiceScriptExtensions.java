package pelvetec;

import zendatra.common.DynamicHtml;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.LocaleUtils;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.ResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMerger;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.DocumentPathBuilder;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
*
* Script extensions used during the dynamic conversion publishing process.
*/
//-----------------------------------------------------------------------------

public class DynConverterServiceScriptExtensions extends ScriptExtensionsAdaptor
{

	/**
	* Class constructor.
	*/
	//-----------------------------------------------------------------------------

	public DynConverterServiceScriptExtensions()
	{

		m_variableTable = new String[1];
		m_variableDefinitionTable = new int[1][];

		int nindex = 0;
		m_variableTable[nindex] = "DCGallery";
		m_variableDefinitionTable[nindex++] = new int[] { 0, 0 };

		m_functionTable = new String[10];
		m_functionDefinitionTable = new int[10][];
		nindex = 0;
		m_functionTable[nindex] = "incDynamicConversionByRule";
		m_functionDefinitionTable[nindex++] = new int[] { 1, 2, 0, 0, 0 };
		m_functionTable[nindex] = "incDynamicConversionByRule2";
		m_functionDefinitionTable[nindex++] = new int[] { 2, 3, 0, 0, 0 };
		m_functionTable[nindex] = "incInlineDynamicConversion";
		m_functionDefinitionTable[nindex++] = new int[] { 3, 2, 0, 0, 0 };
		m_functionTable[nindex] = "incDynamicConversion";
		m_functionDefinitionTable[nindex++] = new int[] { 4, 4, 0, 0, 0 };
		m_functionTable[nindex] = "incDynamicConversion2";
		m_functionDefinitionTable[nindex++] = new int[] { 5, 2, 0, 0, 0 };
		m_functionTable[nindex] = "setContentType";
		m_functionDefinitionTable[nindex++] = new int [] { 6, 1, 0, -1, -1 };
		m_functionTable[nindex] = "log";
		m_functionDefinitionTable[nindex++] = new int [] { 7, 1, 0, -1, -1 };
		m_functionTable[nindex] = "dcLoadDocInfo";
		m_functionDefinitionTable[nindex++] = new int [] { 8, 0, -1, -1, -1 };
		m_functionTable[nindex] = "dcUrl";
		m_functionDefinitionTable[nindex++] = new int[] { 9, 2, 0, 1, 0 };
		m_functionTable[nindex] = "dcInclude";
		m_functionDefinitionTable[nindex++] = new int[] { 10, 1, 0, -1, 0 };

	}


	/**
	* Evaluates the specified script variable.
	*
	* @param info contains information about the variable to evaluate
	* @param isTrue return parameter that will hold the computed boolean value
	* @param valueStr return parameter that will hold the computed String value
	* @param context ExecutionContext that defines the environment for evaluating
	*   the variable
	* @param isConditional flag indicating whether the variable is being evaluated in
	*   a boolean context or not
	* @return true if variable could be evaluated
	*/
	//-----------------------------------------------------------------------------
	public boolean evaluateValue( ScriptInfo info, boolean[] isTrue,
								  String valueStr[], ExecutionContext context,
								  boolean isConditional )
										  throws ServiceException
	{

		int[] definition = (int[])info.m_entry;
		String key = info.m_key;

		//
		// If the current execution context is not of type Service, then we can't process it
		//
		if( !(context instanceof Service) )
		{
			if( definition[1] == 1 )
			{
				/* This is an evaluateIfExists command and we don't have
				the necessary context to evaluate it, so tell the calling
				code that we are not appropriate to process. */
				isTrue[0] = false;
				valueStr[0] = "";
				return( true );
			}
			else
			{
				throw new ServiceException( "Script variable " + key +
									" must be evaluated within the context" +
									" of a Service object." );
			}
		}

		Service  service = (Service)context;

		//
		// Common variables we will use below
		//
		boolean bVal = false;
		String sVal = null;

		DataBinder binder = service.getBinder();
		String language = (String) service.getLocaleResource( 1 );
		if( language == null || language.length() == 0 )
		{
			language = "en";
		}

		//
		// Process the expected variables and evaluate their values
		//
		switch( definition[ 0 ] )
		{

			//
			// DCGallery
			//
			case 0:
			{
				String imageUrl = "";

				String sIdcService = binder.getLocal( "IdcService" );

				// Includes and gallery image requests use the images directory,
				// everything else uses the relative web root.

				String sInclude = binder.getLocal( "dcIncludeInfo" );
				boolean bInclude = false;
				if( sInclude != null && sInclude.equalsIgnoreCase( "normal" ) )
				{
					bInclude = true;
				}
				if( bInclude || sIdcService.equalsIgnoreCase( "GET_GALLERY_IMAGE" ) )
				{
					imageUrl = DirectoryLocator.getImagesDirectory();
				}
				else
				{
					imageUrl = DocumentPathBuilder.getRelativeWebRoot() + "images/";
				}
				sVal = imageUrl + "gallery/" + language + "/";

				// Fall back to the English gallery if there is no folder for the language.
				if( !language.equalsIgnoreCase( "en" ) )
				{
					File langPath = new File( DirectoryLocator.getImagesDirectory() + "gallery/" + language + "/" );
					if( !langPath.isDirectory() )
					{
						sVal = imageUrl + "gallery/en/";
					}
				}

				if( definition[1] == 0 )
				{
					if( isConditional )
					{
						// Boolean ifValue - does it equal an empty string?
						isTrue[0] = (sVal != null && sVal.length() > 0);
					}
					else
					{
						valueStr[0] = sVal;
					}
				}
				else
				{
					if( isConditional )
					{
						isTrue[0] = bVal;
					}
					else
					{
						valueStr[0] = (bVal) ? ("1") : ("0");
					}
				}
				return( true );
			}
			default:
			{
				return( false );
			}
		}
	}


	/**
	* Evaluates the specified script function.
	*
	* @param info contains information about the function to evaluate
	* @param args contains the arguments passed to the function
	* @param context ExecutionContext that defines the environment for evaluating
	*   the function
	* @return true if function could be evaluated
	*/
	//-----------------------------------------------------------------------------

	/* FUNCTIONS */
	public boolean evaluateFunction( ScriptInfo info, Object[] args, ExecutionContext context )
											throws ServiceException
	{
		ServiceException se = null;
		boolean retVal = false;

		try
		{
			retVal = evaluateFunctionEx( info, args, context );
		}
		catch( ServiceException e )
		{
			se = e;
		}

		if( se != null )
		{
			throw se;
		}

		return( retVal );
	}

	public boolean evaluateFunctionEx( ScriptInfo info, Object[] args, ExecutionContext context )
													throws ServiceException
	{

		int[] definition = (int [])info.m_entry;
		String function = info.m_key;

		// Determine the number of parameters that were sent to this function and confirm that it
		// matches what the function is expecting.
		int nargs = args.length - 1;
		int numParams = definition[1];
		if( (numParams >= 0) && (numParams != nargs) )
		{
			String errMsg = LocaleUtils.encodeMessage( "csScriptEvalNotEnoughArgs", null, function, numParams + "" );
			throw new IllegalArgumentException( errMsg );
		}

		// Context must always be of type Service
		String errMsg = LocaleUtils.encodeMessage( "csScriptMustBeInService", null, function, "Service" );
		if( !(context instanceof Service) )
		{
			throw new ServiceException( "Script function " + function +
							" must be evaluated within the context of" +
							" a Service object." );
		}
		Service service = ScriptExtensionUtils.getService( context, errMsg );
		DataBinder binder = service.getBinder();

		String sArg1 = null;
		String sArg2 = null;
		long lArg2 = 0L;
		if( nargs > 0 )
		{
			if( definition[2] == 0 )
			{
				sArg1 = ScriptUtils.getDisplayString( args[0], context );
			}
			else if (definition[2] == 1) {
			}
		}
		if( nargs > 1 )
		{
			if( definition[3] == 0 )
			{
				sArg2 = ScriptUtils.getDisplayString( args[ 1 ], context );
			}
			else if (definition[3] == 1) {
				lArg2 = ScriptUtils.getLongVal( args[ 1 ], context );
			}
		}

		boolean bResult = false;
		int iResult = 0;
		double dResult = 0.0;
		Object oResult = null;
		String strResult;

		// Process the expected variables by processing all of their arguments
		switch( definition[0] )
		{

			/* *******************************************************
			 * Dynamic conversion includes:
			 * incDynamicConversionByRule, incDynamicConversionByRule2,
			 * incInlineDynamicConversion, incDynamicConversion,
			 * incDynamicConversion2
			 * ******************************************************* */
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			{
				String docName = sArg1;
				String revSel = null;
				String profileName = null;
				String rule = null;
				String sCurPageNum = null;
				boolean restoreStatusInfo = true;

				Properties oldLocalData = binder.getLocalData();
				Properties newLocalData = new Properties();
				binder.setLocalData( newLocalData );
				DataBinder tempbinder = new DataBinder();
				tempbinder.copyResultSetStateShallow( binder );
				binder.clearResultSets();
				binder.putLocal( "IdcService", "GET_IDOC_DYNAMIC_CONVERSION_SUB" );
				binder.putLocal( "dDocName", docName );
				binder.putLocal( "dcSnippet", "1" );

				switch( definition[0] )
				{
					case 1:
						if( nargs != 2 )
						{
							errMsg = LocaleUtils.encodeMessage( "csScriptEvalNotEnoughArgs", null,
										"incDynamicConversionByRule", "2" );
							throw new IllegalArgumentException( errMsg );
						}
						rule = sArg2;
						break;
					case 2:
						if( nargs != 3 )
						{
							errMsg = LocaleUtils.encodeMessage( "csScriptEvalNotEnoughArgs", null,
										"incDynamicConversionByRule2", "3" );
							throw new IllegalArgumentException( errMsg );
						}
						rule = sArg2;
						revSel = (String)args[2];
						break;
					case 3:
						if( nargs != 2 )
						{
							errMsg = LocaleUtils.encodeMessage( "csScriptEvalNotEnoughArgs", null,
										"incInlineDynamicConversion", "2" );
							throw new IllegalArgumentException( errMsg );
						}
						revSel = sArg2;
						profileName = "";
						rule = "";
						binder.putLocal( "isInlineDynamicConversion", "true" );
						break;
					case 4:
						if( nargs != 4 )
						{
							errMsg = LocaleUtils.encodeMessage( "csScriptEvalNotEnoughArgs", null,
										"incDynamicConversion", "4" );
							throw new IllegalArgumentException( errMsg );
						}
						revSel = sArg2;
						profileName = (String)args[2];
						rule = (String)args[3];
						break;
					case 5:
						if( nargs != 2 )
						{
							errMsg = LocaleUtils.encodeMessage( "csScriptEvalNotEnoughArgs", null,
										"incDynamicConversion2", "2" );
							throw new IllegalArgumentException( errMsg );
						}
						revSel = sArg2;
						break;
				}				// check params

				// default is latest released...
				if( revSel == null || revSel.length() == 0 )
				{
					revSel = "LatestReleased";
				}
				binder.putLocal( "RevisionSelectionMethod", revSel );

				if( profileName != null )
				{
					binder.putLocal( "conversionTemplate", profileName );
					binder.putLocal( "conversionLayout", rule );
				}
				else if (rule != null)
				{
					binder.putLocal( "conversionRule", rule );
				}

				binder.putLocal( "isResourceInclude", "1" );
				sCurPageNum = oldLocalData.getProperty( "dcPageNum" );
				if( sCurPageNum != null )
				{
					binder.putLocal( "dcPageNum", sCurPageNum );
				}

				try
				{
					service.setCachedObject( "ParsedResponseTemplate", "" );
					service.executeService( "GET_IDOC_DYNAMIC_CONVERSION_SUB" );

					PageMerger tempPageMerger;
					DynamicHtml rsltDynamicHtml = null;

					Object cachedData = service.getCachedObject( "ParsedResponseTemplate" );
					strResult = "";
					if( cachedData instanceof DynamicHtml )
					{
						rsltDynamicHtml = (DynamicHtml)cachedData;
						tempPageMerger = ScriptExtensionUtils.getPageMerger( service );
						restoreStatusInfo = false;
						Properties resultLocalData = binder.getLocalData();

						//
						// keys of the converted document that must not overwrite the caller's values
						//
						String[] sPropKeys = {
							"dID", "dDocName", "dDocTitle", "dDocType",
							"dDocAuthor", "dRevClassID", "dRevLabel",
							"dSecurityGroup", "dDocAccount",
							"RevisionSelectionMethod",
							"conversionLayout", "conversionTemplate", "conversionRule" };

						// move these values under a "conversion:" prefix
						for( int ii = 0; ii < sPropKeys.length;	ii++ )
						{
							String v = resultLocalData.getProperty( sPropKeys[ ii ] );
							if( v != null && v.length() > 0 )
							{
								resultLocalData.setProperty(  "conversion:" + sPropKeys[ ii ], v );
								resultLocalData.remove( sPropKeys[ ii ] );
							}
						}

						// merge with target, update
						DataBinder.mergeHashTables( oldLocalData, resultLocalData );
						binder.setLocalData( oldLocalData );
						oldLocalData = null;

						strResult = tempPageMerger.executeDynamicHtml( rsltDynamicHtml );
					} // returned object

					if( strResult == null || strResult.length() == 0 )
					{
						strResult = LocaleUtils.encodeMessage( "csFailedIncludeDynamicConversion", null );
					}

					oResult = strResult;
				}
				catch( Exception f )
				{
					throw new ServiceException( f );
				}
				finally
				{
					if( restoreStatusInfo )
					{
						String statusCode = newLocalData.getProperty( "StatusCode" );
						if( statusCode != null )
						{
							oldLocalData.put( "StatusCode", statusCode );
						}
						String statusMsg = newLocalData.getProperty( "StatusMessage" );
						if( statusMsg != null )
						{
							oldLocalData.put( "StatusMessage", statusMsg );
						}
						binder.setLocalData( oldLocalData );
					}
					service.setCachedObject( "ParsedResponseTemplate", "" );
					binder.copyResultSetStateShallow( tempbinder );
				}

				break;
			}

			case 6:
				binder.setContentType( sArg1 );
				break;

			case 7:
				try
				{
					if( sArg1.equals("#LocalData") )
					{
						Properties	props = binder.getLocalData();
						Enumeration localEnum = props.keys();
						System.out.println("\nLocalData:");
						while( localEnum.hasMoreElements() )
						{
							String key = (String)localEnum.nextElement();
							strResult = binder.getLocal( key );
							if( strResult != null && strResult.length() > 0 )
							{
								System.out.println("  " + key + "=" + strResult);
							}
						}
					}
					else if( sArg1.equals("bjcTest") )
					{
						System.out.println( "************ START - ResultSet DCConversions **************" );
						ResultSet testRset = binder.getResultSet( "DCConversions" );
						if( testRset == null )
						{
							System.out.println( "ResultSet DCConversions is null" );
						}
						else if( !testRset.isRowPresent() )
						{
							System.out.println( "ResultSet DCConversions is empty" );
						}

						else
						{
							String s1, s2, s3, s4, s5, s6, s7, s8;
							testRset.first();
							while( testRset.isRowPresent() )
							{
								s1 = testRset.getStringValue( 0 );
								s2 = testRset.getStringValue( 1 );
								s3 = testRset.getStringValue( 2 );
								s4 = testRset.getStringValue( 3 );
								s5 = testRset.getStringValue( 4 );
								s6 = testRset.getStringValue( 5 );
								s7 = testRset.getStringValue( 6 );
								s8 = testRset.getStringValue( 7 );
								System.out.println( s1 + ", " +
										s2 + ", " + s3 + ", " + s4 + ", " +
										s5 + ", " + s6 + ", " + s7 + ", " + s8 );
								testRset.next();
							}
						}
						System.out.println( "************ END - ResultSet DCConversions **************" );
					}
					else if( sArg1.equals("{{{DCDebug=1}}}") )
					{
						SharedObjects.putEnvironmentValueAllowOverwrite( "DCDebug", "1", "", true );
						new DynConverterServiceScriptExtensions();
					}
					else
					{
						PageMerger tempPageMerge = service.getPageMerger();
						strResult = tempPageMerge.evaluateScript( sArg1 );
						System.out.println( strResult );
					}

				}
				catch( IOException ioe )
				{
					ioe.printStackTrace();
				}
				break;

			case 8:
			{
				// don't execute if fileUrl is null
				String fileUrl = binder.getLocal( "fileUrl" );
				if( fileUrl != null )
				{
					String dDocName = "";
					String strTemp = FileUtils.getDirectory( fileUrl );
					boolean isExport = 0 < strTemp.lastIndexOf( "/~export/" );
					boolean isDCPreview = 0 < strTemp.lastIndexOf( "/~dcpreview/" );
					if( isExport || isDCPreview )
					{
						// Extract the dDocName from the last directory name.
						int nTemp = strTemp.lastIndexOf( "/" );
						if( (nTemp >= 0) && (nTemp < strTemp.length() - 1) )
						{
							if( isDCPreview )
							{
								String subDir = strTemp.substring( nTemp + 1 );
								int pos = subDir.indexOf( "~" );
								if( pos > 0 && pos + 1 < subDir.length() )
								{
									subDir = subDir.substring( pos + 1 );
									pos = subDir.indexOf( "~" );
									if( pos > 0 )
									{
										dDocName = subDir.substring( 0, pos );
									}
								}
							}
							if( isExport )
							{
								String subDir = strTemp.substring( nTemp + 1 );
								int pos = subDir.indexOf( "~" );
								if( pos > 0 )
								{
									dDocName = subDir.substring( 0, pos );
								}
							}
						}
					}
					else
					{
						if( binder.getLocal( "ref:dDocName" ) != null )
						{
							dDocName = binder.getLocal( "ref:dDocName" );
						}
					}
					
					if ((dDocName != null) && (dDocName.length() > 0)) {
						try
						{
							DynConverterUtils.getLatestReleasedDocInfo(
									dDocName, binder, "DOC_INFO", null, null, false,
									service.getWorkspace(), service );
						}
						catch( DataException de ) {
							de.printStackTrace();
						}
					} // has a docname
				} // has a fileurl
				break;
			}

			// Takes a standard hyperlink absolute or relative and creates the appropriate format
			// for the environment the file conversion is viewed
			case 9:
			{
				// Replace embedded dynamic tags in the string link, abs or relative
				String dcUrlVal = evaluateString( service, sArg1 );
				binder.putLocal("dcUrlLinkType", lArg2 + "");
				binder.putLocal("dcUrl", dcUrlVal);
				try
				{
					PluginFilters.filter( "dcUrlFilter", service.getWorkspace(), binder, context );
				}
				catch( DataException de ) {
					de.printStackTrace();
				}

				oResult = binder.getLocal("dcUrl");
				break;
			}

			// Takes a text file name as an input and embeds it within the conversion template.
			// Note that if the file itself contains script tokens, they will be expanded.
			case 10:
			{
				binder.putLocal("dcIncludeInfo", "normal"); // flag the file name evaluation as an include
				String dcIncludeFile = evaluateString( service, sArg1 );
				binder.removeLocal("dcIncludeInfo");

				FileInputStream fs = null;
				try
				{
					fs = new FileInputStream(dcIncludeFile);
					int fsAvail = fs.available();
					byte[] fsBytes = new byte[fsAvail];
					fs.read(fsBytes);

					String dcTempStr = new String( fsBytes );
					StringBuffer dcIncludeBuf = new StringBuffer( dcTempStr );

					// Strip one trailing line break
					int dcILen = dcIncludeBuf.length();
					if( dcILen > 0 && dcIncludeBuf.charAt(dcILen - 1) == '\n' )
					{
						dcIncludeBuf.deleteCharAt( dcILen - 1 );
						dcILen--;
					}
					if( dcILen > 0 && dcIncludeBuf.charAt( dcILen - 1 ) == '\r' )
					{
						dcIncludeBuf.deleteCharAt( dcILen - 1 );
					}

					oResult = evaluateString( service, new String(dcIncludeBuf) );
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
					throw new ServiceException( ioe );
				}
				finally
				{
					FileUtils.closeObject( fs );
				}

			}
			break;

			default:
				return( false );
		}

		/* Compute return value */
		args[ nargs ] = ScriptExtensionUtils.computeReturnObject( definition[ 4 ],
																	bResult,
																	iResult,
																	dResult,
																	oResult );
		return( true );
	}

	/**
	* Convenience function that can evaluate a String for script tokens if
	* they are present
	*
	* @param service that can be used to evaluate the script
	* @param text to be parsed and evaluated
	* @return evaluated string
	* @exception ServiceException if an error occurs
	*/
	//-----------------------------------------------------------------------------

	protected String evaluateString( Service service, String text )
										throws ServiceException
	{
		Properties originalBinder = (Properties) service.getBinder().getLocalData().clone();

		try
		{
			PageMerger pm = service.getPageMerger();
			text = pm.evaluateScript( text );
		}
		catch (IllegalArgumentException iae) {
			iae.printStackTrace();
			throw iae;
		}
		catch (IOException io)
		{
			throw new ServiceException( io );
		}
		finally
		{
			// restore the target and site values that existed before the script was evaluated
			String valuesToPreserve[] = {
				"targetPage", "targetdID", "targetSiteId", "targetNodeId",
				"targetIsSecondary", "targetWebsiteObjectType",
				"SSContributor", "targetContentId", "siteRelativeUrl" };

			for( int nIndex = 0; nIndex < valuesToPreserve.length; ++nIndex )
			{
				String sValue = originalBinder.getProperty( valuesToPreserve[ nIndex ] );
				if( sValue != null )
				{
					service.getBinder().putLocal( valuesToPreserve[ nIndex ], sValue );
				}
			}
		}
		return( text );
	}

	//-----------------------------------------------------------------------------

	public static Object idcVersionInfo( Object arg )
	{
		String verStr = "releaseInfo=dev,releaseRevision=$Rev: 120428 $";
		return( verStr );
	}
}
