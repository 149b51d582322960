/*
 * Shared helpers for physical content services: success auditing, barcode checking and generation,
 * field format validation, the child-status bits of root parent items, application data folders,
 * result-set copying and localizing, object number generation, sparse-array parsing and folio
 * writing. Instance methods are service actions that read their parameters from m_currentAction
 * and work on m_binder, and most hand off to a static twin that takes the binder, workspace or
 * service as arguments. The barcode path runs validateBarcode, then the format check, stripping or
 * random-suffix retries, then uniqueness queries, the postValidateBarcode filter and a final
 * format check. These steps pass state through binder locals such as uBarcode, dBarcode,
 * fftMetaDefinitionName and formValidated. Field format tables are cached in SharedObjects under
 * "fieldFormat" plus the form name and are loaded from a file the first time a form needs them.
 */
package evvotia;

import folios.FolioManager;

import zendatra.common.CryptoCommonUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.IdcCharSequence;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.NumberUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.DataSerializeUtils;
import zendatra.data.FieldInfo;
import zendatra.data.MutableResultSet;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.data.fileresultset.FileResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.ServiceHandler;
import zendatra.shared.MetaFieldData;
import zendatra.shared.PluginFilters;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import norrano.NorraNoAudit;
import norrano.RecordsProcessingUtils;

import garroria.UieHandler;

/*
** A collection of helper functions.
*/
public class PcmCommonHandler extends ServiceHandler
{
	/**
	 * Passed unchanged to PcmProcessingUtils.getCachedQuery by getRequestValue, together with the
	 * binder's dRequestID.
	 */
	public static String [] m_reservationQuery =
	{
		"Qreservation",
		"dRequestID"
	};
	/**
	 * stripInvalidBarcodeValues and validateBarcodeChars test each character against this string
	 * with indexOf, so lower-case letters count as invalid; validateBarcode upper-cases a value
	 * before any such test.
	 */
	public static String m_vaildBarcodeValues =
		"ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789%";

	/**
	 * The first two action parameters are names of binder keys, not values; for example, a first
	 * parameter of dDocName makes the object ID whatever the binder currently holds for dDocName.
	 * Values come from getActiveAllowMissing, so an absent key yields null rather than an error.
	 */
	public void pcmAuditSuccess()
		throws DataException, ServiceException
	{
		// there should be at least 2 parameters
		int numParams = m_currentAction.getNumParams();
		// Without both key names there is nothing to identify the audited object, so the action
		// fails before anything is touched.
		if( numParams < 2 )
		{
			String msg = "pcmAuditSucess(): not enough parameters";
			throw new ServiceException( msg );
		}

		String strObjectID = m_currentAction.getParamAt( 0 );
		String strObjectName = m_currentAction.getParamAt( 1 );
		String objectID = m_binder.getActiveAllowMissing( strObjectID );
		String objectName = m_binder.getActiveAllowMissing( strObjectName );
		String details = m_binder.getActiveAllowMissing( "auditDetails" );
		String comments = m_binder.getActiveAllowMissing( "auditComments" );

		// if a parameter was passed for any of the below values, set that value
		// in the binder for the audit call to reference
		if( numParams > 2 )
		{
			// Each optional parameter is written only if present: three parameters set only
			// auditObjectType, and six set all four locals.
			m_binder.putLocal("auditObjectType",m_currentAction.getParamAt( 2 ));
		}
		if( numParams > 3 )
		{
			m_binder.putLocal("auditActionClass",m_currentAction.getParamAt( 3 ));
		}
		if( numParams > 4 )
		{
			m_binder.putLocal("auditAction",m_currentAction.getParamAt( 4 ));
		}
		if( numParams > 5 )
		{
			m_binder.putLocal("auditResultSet",m_currentAction.getParamAt( 5 ));
		}

		Workspace ws = m_service.getWorkspace();

		// The audit call reads the locals written above from this same binder, so they must be put
		// before it runs.
		NorraNoAudit.traceEventSuccess(ws, m_service, m_binder,
			objectID, objectName, details, comments);
	}


	/**
	 * Returns true when any row's dValue equals the value, ignoring case. A missing or empty
	 * shared table gives false, and so does a value that matches no row.
	 */
	public static boolean validateOptionValue(String listName, String value)
	{
		ResultSet sharedList = SharedObjects.getTable(listName);
		if(sharedList == null || sharedList.isEmpty() == true)
		{
			return false;
		}

		// The table is shared, so the scan walks a private copy and the shared table's cursor is
		// not moved.
		DataResultSet optionList = new DataResultSet();
		optionList.copy(sharedList);
		optionList.first();
		while(optionList.isRowPresent())
		{
			String currentValue = ResultSetUtils.getValue(optionList, "dValue");
			if(currentValue.equalsIgnoreCase(value) == true)
			{
				return true;
			}
			optionList.next();
		}

		return false;
	}

	/**
	 * Action form: parameter 0 names a binder result set whose current row is copied into locals.
	 * A blank name, a missing set or an empty set leaves the binder unchanged.
	 */
	public void setLocalValuesFromResultSet()
		throws ServiceException, DataException
	{
		String strResultSet = m_currentAction.getParamAt( 0 );
		if (strResultSet != null && strResultSet.length() > 0)
		{
			ResultSet rset = null;
			rset = this.m_binder.getResultSet(strResultSet);
			if (rset != null && rset.isEmpty() != true)
			{
				setLocalValuesFromResultSet( rset, this.m_binder );
			}
		}
	}

	/**
	 * Copies every column of the current row into same-named locals and overwrites any earlier
	 * values. The cursor is not moved, so the caller decides which row is used.
	 */
	public static void setLocalValuesFromResultSet( ResultSet rset,
		DataBinder binder )
		throws ServiceException, DataException
	{
		if (rset != null && rset.isEmpty() != true)
		{

			int i;
			int numFields = rset.getNumFields();
			// A single FieldInfo is reused for every column; getIndexFieldInfo refills it with
			// each column's name.
			FieldInfo fi = new FieldInfo();
			for( i = 0; i < numFields; i++ )
			{
				rset.getIndexFieldInfo( i, fi );
				String name = fi.m_name;
				String value = rset.getStringValue( i );
				binder.putLocal( name, value );
			}
		}
	}

	/**
	 * Get new, unique random ID value.
	 *
	 * @throws DataException
	 */
	public void getNewRandomID()
		throws DataException
	{
		// Parameter 0 is the local to fill and parameter 1 picks the kind: "numeric" in any case
		// gives a random long, and any other flag gives a GUID string.
		String fieldID = m_currentAction.getParamAt( 0 );
		String flag = m_currentAction.getParamAt( 1 );

		boolean isNumeric = flag.equalsIgnoreCase( "numeric" );
		String theID;

		theID = getNewRandomIDEx( isNumeric );

		// The ID is generated even when no field name is given, but it is stored only under a
		// non-blank name.
		if (fieldID != null && fieldID.length() > 0)
		{
			m_binder.putLocal(fieldID, theID);
		}
	}

	/**
	 * Get new, unique random ID value.
	 */
	public static String getNewRandomIDEx(boolean isNumeric)
		throws DataException
	{
		// No lookup is made against existing IDs; the value comes only from the random long or the
		// GUID call.
		String theID = null;

		if (isNumeric)
		{
			theID = String.valueOf(CryptoCommonUtils.getRandomLong());
		}
		else
		{
			// Create GUID.
			theID = StringUtils.createGUIDEx(30, 0, null);
		}

		return theID;
	}


	/**
	 * Compares the binder's dRequestStatus with the one in the current row of the result set named
	 * by parameter 0. If they differ, it stores a localized wwAuditStatusChange message in
	 * auditDetails, giving the new status first and the old one second.
	 */
	public void setReservationAuditValues() throws DataException
	{
		String oldResultSetName = m_currentAction.getParamAt( 0 );
		String details = null;

		String newStatus = m_binder.get( "dRequestStatus" );

		if (oldResultSetName == null || oldResultSetName.length() < 0)
		{
			return;
		}

		ResultSet rset = null;
		rset = m_binder.getResultSet( oldResultSetName );
		// Only the current row is read and the cursor is not moved, so the caller must leave it on
		// the request's old row.
		if ( null == rset || false == rset.isRowPresent() )
		{
			return;
		}

		String oldStatus =
			ResultSetUtils.getValue( rset, "dRequestStatus" );
		// For example, an old status of wwPending and a different new status yield details built
		// from the two localized status strings; equal statuses leave details null.
		if ( ( null == oldStatus && null != newStatus ) ||
			 ( null != oldStatus && null == newStatus ) ||
			 false == newStatus.equals( oldStatus ) )
		{
			details = LocaleResources.getString(
				"wwAuditStatusChange", m_service,
				LocaleResources.getString( newStatus, m_service ),
				LocaleResources.getString( oldStatus, m_service ) );
		}

		// When nothing changed, auditDetails is left alone, so any value set earlier in the
		// request survives.
		if ( null != details && details.length() > 0 )
		{
			m_binder.putLocal( "auditDetails", details );
		}
	}


	/**
	 * Returns the PCM-specific default value for a field, or null if not
	 * appropriate
	 */
	public static String getPcmDefaultValue(String fieldName, DataBinder binder)
	{
		// The field name matches case-insensitively. A binder value such as DefaultTransferMethod
		// wins when it is non-empty, and otherwise the fixed token is used. Any other field
		// returns null.
		String value = null;
		if (fieldName.equalsIgnoreCase("dTransferMethod"))
		{
			value = binder.getAllowMissing("DefaultTransferMethod");
			if (value == null || value.length() <= 0)
				value = "wwPickup";
		}
		else if (fieldName.equalsIgnoreCase("dRequestPriority"))
		{
			value = binder.getAllowMissing("DefaultRequestPriority");
			if (value == null || value.length() <= 0)
				value = "wwNoPriority";
		}
		else if (fieldName.equalsIgnoreCase("dRequestStatus"))
		{
			value = binder.getAllowMissing("DefaultRequestStatus");
			if (value == null || value.length() <= 0)
				value = "wwPending";
		}
		return value;
	}

	/**
	 * Get a request object's dID.
	 */
	public static String getRequestContentID(String requestID, Workspace ws)
		throws DataException, ServiceException
	{
		// The request's content item is named "res" followed by the request ID; for example,
		// request 42 looks up dDocName res42. The method returns the first row's dID, or "" when
		// no item matches.
		ResultSet rset;

		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);

		queryProps.put("dDocName", "res" + requestID);
		rset = ws.createResultSet("QdocName", args);
		if (rset.isRowPresent())
		{
			return ResultSetUtils.getValue(rset, "dID");
		}
		return "";
	}


	// return cached ( or, placed in cache if not previously cached )
	// value of specified "field" from a "request" object

	public static String getRequestValue( String fieldName,
		Workspace ws, DataBinder binder ) throws ServiceException,
			DataException
	{
		// Reads the named field from the current row of the cached reservation query for the
		// binder's dRequestID. It returns "" when the query yields nothing.
		String strTemp = "";
		String dRequestID = binder.get( "dRequestID" );

		ResultSet temp = null;
		temp = PcmProcessingUtils.getCachedQuery( dRequestID,
			m_reservationQuery, ws, binder );

		if ( null != temp && !temp.isEmpty() )
		{
			strTemp = ResultSetUtils.getValue( temp, fieldName );
		}

		return strTemp;
	}

	/**
	 * Convenience method for creating PCM-specific local DataBinder
	 * fields from ad hoc ResultSet.
	 * PARAMS: result set name, [rset field name, ...]
	 */
	public void mapResultSetValues()
		throws ServiceException, DataException
	{
		// Parameter 0 must name a binder result set with a current row; otherwise the action fails
		// with csResultSetNotFoundOrEmpty and maps nothing.
		String resultSetName = m_currentAction.getParamAt(0);

		ResultSet rset = m_binder.getResultSet(resultSetName);

		if (rset == null || rset.isRowPresent() == false)
		{
			String msg = LocaleUtils.encodeMessage(
						"csResultSetNotFoundOrEmpty",
						null,
						resultSetName);
			throw new ServiceException(msg);
		}

		// calculate number of parameters to map
		int len = m_currentAction.getNumParams();
		String[] keys = new String[len - 1];

		for( int i = 1; i < len; i++ )
		{
			keys[i-1] = m_currentAction.getParamAt( i );
		}

		mapResultSetValuesEx( rset, keys, m_binder );
	}

	/*
	** Map values of the given fields from the current row of a result set
	** into local values of a data binder.
	**
	** @param rset The result set containing the values.
	** @param Fields String array of field names to copy.
	**
	** Nothing is mapped if the given result set is null or has no current row.
	*/
	public static void mapResultSetValuesEx( ResultSet rset, String [] Fields,
		DataBinder binder ) throws ServiceException, DataException
	{
		// Without a current row, the method returns quietly instead of throwing, unlike the action
		// that calls it.
		if( rset == null || rset.isRowPresent() == false )
		{
			return;
		}

		// Ok to map field if not found
		FieldInfo[] infoList = ResultSetUtils.createInfoList(rset, Fields, true);
		// Each FieldInfo carries the column index and name; values come from the current row and
		// become locals under the column's name.
		for(int i = 0; i < infoList.length; i++)
		{
			int index = infoList[i].m_index;
			String value = rset.getStringValue(index);
			binder.putLocal( infoList[i].m_name, value );
		}
	}

	/**
	 * Checks current barcode for validity and returns original
	 * value if valid, otherwise appends random string to generate
	 * valid barcode.
	 */
	public static void validateBarcode(boolean isCreate, String barcodeType,
		String barcode, String oldBarcode, DataBinder binder, Service s)
		throws ServiceException, DataException
	{
		// A blank barcode is replaced by a default from the binder and marked as generated
		// (setBarcode). A generated value that fails a check is repaired, whereas a value the user
		// supplied raises an error. After the loop, uBarcode or dBarcode holds the accepted value.
		Report.trace("pcm", "Validating barcode value.", null);

		Workspace ws = s.getWorkspace();

		boolean setBarcode = false;
		// Whitespace-only counts as blank; for example, a storage barcode then defaults to the
		// dObjectID local.
		if(barcode == null || barcode.trim().equals(""))
		{
			barcode = getDefaultBarcodeValue(barcodeType, binder);
			setBarcode = true;
		}
		// On an edit that keeps the old barcode, the value is only written back to its type's
		// field; no escaping, format or uniqueness check runs.
		if (!isCreate && barcode.equals(oldBarcode) && !barcode.trim().equals(""))
		{
			//no need to validate the same barcode value again
			if(barcodeType.equals("user"))
			{
				binder.putLocal("uBarcode", barcode);
			}
			else if(barcodeType.equals("storage") ||
				barcodeType.equals("external"))
			{
				binder.putLocal("dBarcode", barcode);
			}
			return;
		}
		// Non-7-bit characters are escaped using the client's encoding, then the value is
		// upper-cased so letters can match m_vaildBarcodeValues.
		String clientEncoding = DataSerializeUtils.determineEncoding(binder, null);
		barcode = StringUtils.urlEscape7Bit(barcode, '0', clientEncoding);
		barcode = barcode.toUpperCase();

		// With the default maximum of 30, a 35-character value keeps only its first 30 characters.
		int maxBarcodeLength = getBarcodeMaxLength();
		if(barcode.length() > maxBarcodeLength)
		{
			barcode = barcode.substring(0, maxBarcodeLength);
		}

		//determine if the barcode value is one of the transaction codes
		boolean isValid = true;

		// Purely numeric values from 1 to 9999 without a leading zero count as transaction codes.
		// For example, "1234" is rejected, while "0123", "12345" and "AB12" pass. Non-numbers, and
		// an empty string, raise NumberFormatException, which ends the check.
		try
		{
			int i = Integer.parseInt(barcode);
			int firstChar;

			firstChar = Integer.parseInt(barcode.substring(0, 1));
			// numbers up to 9999 that do not begin with 0 are transaction codes
			if ( firstChar > 0 && i <= 9999 )
			{
				if ( !setBarcode )
				{
					String msg = LocaleUtils.encodeMessage(
						"csInvalidBarcodeIsTransActionCode", null, barcode);
					throw new ServiceException(msg);
				}
				isValid = false;
			}
		}
		catch(NumberFormatException e)
		{
			//we don't care
		}
		catch(ServiceException e)
		{
			throw e;
		}

		//validate the barcode value using validate format
		if(setBarcode && isValid)
		{
			isValid = isBarcodeValidUsingFFT(barcode, barcodeType, ws, binder, s);
		}

		// Every pass starts again from barcodeBase, so random suffixes never pile up; each attempt
		// is the base plus one fresh suffix.
		String barcodeBase = barcode;
		//Modify the barcode and see if the modified barcode already exists.
		//If it does, modify it again and see if the new barcode exists
		boolean setBaseBarcode = false;
		int ccount = 0;
		int numberOfAttempts = getRandomBarcodeAppendAttempts();
		do
		{
			barcode = barcodeBase;
			/* If the barcode is not valid, append random string to generate
			   a valid barcode short circuiting the check if possible. */
			if(!isValid)
			{
				// On the first pass, a generated invalid value is just stripped of disallowed
				// characters at full length; for example, "AB-1" becomes "AB1". Later passes fall
				// through to the random suffix.
				if(ccount == 0 && setBarcode)
				{
					/*try stripping the invalid characters first before
					  appending a random string but only if the barcode
					  value was not specified*/
					barcode = stripInvalidBarcodeValues(barcode);
				}
				else
				{
					// The base is computed once, by stripping and truncating to the base length,
					// so it leaves room for a suffix within the maximum length.
					if(!setBaseBarcode)
					{
						//only restore the base barcode once to prevent any invalid characters
						barcode = getBarcodeBaseValue(barcode);
						barcodeBase = barcode;
						setBaseBarcode = true;
					}
					barcode = appendRandomStringToBarcode(barcode, binder);
					// From here on the value is generated, so a later duplicate leads to another
					// attempt instead of csBarcodeAlreadyExits.
					setBarcode = true;
				}
			}

			boolean barcodeExists = false;
			    //Check if the generated barcode already exists.
			if(barcodeType.equals("user"))
			{
				binder.putLocal("uBarcode", barcode);
				ResultSet rset = ws.createResultSet("QuserBarcode", binder);
				if(rset != null && !rset.isEmpty())
				{
					barcodeExists = true;
				}
			}
			else if(barcodeType.equals("storage") ||
				barcodeType.equals("external"))
			{
				binder.putLocal("dBarcode", barcode);
				String[] locValues = PcmLocationUtils.getLocationFromBarcode(
					barcode, true, ws, binder);
				if(locValues != null)
				{
					barcodeExists = true;
				}
			}

			// A duplicate user-supplied value is an error. A generated one retries until the
			// counter passes the attempt limit; with the default of 50, the 51st duplicate throws
			// csCannotGenerateBarcode.
			if(barcodeExists)
			{
				if(!setBarcode)
				{
					//the barcode being set is not unique, throw error
					String errorMsg = LocaleUtils.encodeMessage(
						"csBarcodeAlreadyExits", null, barcode);
					throw new ServiceException(errorMsg);
				}
				isValid = false;
				if(++ccount > (numberOfAttempts))
				{
					String errorMsg = LocaleUtils.encodeMessage(
						"csCannotGenerateBarcode", null, barcode);
					throw new ServiceException(errorMsg);
				}
			}
			else
			{
				isValid = true;
			}
		}
		while(!isValid);

		//barcode is unique and it is generated successfully

		s.setCachedObject("barcodeType", barcodeType);
		s.setCachedObject("barcode", barcodeBase);
		s.setCachedObject("barcodeNew", barcode);

		// A filter result of -1 ends validation here, so the final format check does not run.
		int ret = PluginFilters.filter("postValidateBarcode", ws, binder, s);
		if(ret == -1)
		{
			return;
		}

		// The meta definition name is set again because only generated values had it set by the
		// earlier format check, and the final check needs it for every type.
		if(barcodeType.equals("user"))
		{
			binder.putLocal("fftMetaDefinitionName", "UserMetaDefinition");
		}
		else if(barcodeType.equals("storage"))
		{
			binder.putLocal("fftMetaDefinitionName", "StorageMetaDefinition");
		}
		else if(barcodeType.equals("external"))
		{
			binder.putLocal("fftMetaDefinitionName","PhysicalCustomMetaDefinition");
		}

		// If the earlier format check already passed for this form, formValidated matches and this
		// call returns at once.
		validateFieldFormatOnTheServerSide(ws, binder, s);
	}

	/**
	 * If the barcode value is not in the data binder, return
	 * default barcode value from necessary data binder field.
	 */
	protected static String getDefaultBarcodeValue(String barcodeType, DataBinder binder)
	{
		// User barcodes default to dName, storage to dObjectID and external to dDocName; any other
		// type gives "".
		String barcode = "";
		if(barcodeType.equals("user"))
		{
			//use the user name as the barcode
			barcode = binder.getLocal("dName");
		}
		else if(barcodeType.equals("storage"))
		{
			//use the location object ID as the barcode
			barcode = binder.getLocal("dObjectID");
		}
		else if(barcodeType.equals("external"))
		{
			//use the docname as the barcode
			barcode = binder.getLocal("dDocName");
		}
		return barcode;
	}

	/**
	 * Strip out invalid characters and limit the base barcode
	 * length to leave room for any appended random
	 * strings if required
	 */
	protected static String getBarcodeBaseValue(String barcode)
	{
		//limit the base barcode length (16 by default)
		int baseLength = getBaseBarcodeLength();
		// For example, with a base length of 16 and a maximum of 30, the stripped value is cut to
		// 16, leaving 14 characters for the random suffix. A base of 30 with a maximum of 30
		// becomes 29, so at least one suffix character always fits.
		int maxLength = getBarcodeMaxLength();
		if(baseLength >= maxLength)
		{
			//really the base barcode and random barcode have to be different
			baseLength = maxLength-1;
		}
		barcode = stripInvalidBarcodeValues(barcode);
		if(barcode.length() > baseLength)
		{
			barcode = barcode.substring(0, baseLength);
		}
		return barcode;
	}

	/**
	 * Remove any invalid characters from the barcode if
	 * the original barcode is still invalid.
	 */
	protected static String stripInvalidBarcodeValues(String barcode)
	{
		// we need to remove invalid characters from the barcode
		char [] strArray = barcode.toCharArray();
		// Keeps allowed characters in their order and drops the rest; for example, "AB-1_2"
		// becomes "AB12". The result can be "".
		barcode = "";
		for (int i=0; i < strArray.length; i++)
		{
			char ch = strArray[i];
			if (m_vaildBarcodeValues.indexOf(ch) >= 0)
			{
				barcode += ch;
			}
		}
		return barcode;
	}

	/**
	 * Reads MaxBarcodeValueLength, defaulting to 30, and raises anything below 2 to 2 so that a
	 * base of at least one character and a one-character suffix both fit. A non-numeric setting
	 * makes parseInt throw NumberFormatException.
	 */
	protected static int getBarcodeMaxLength()
	{
		String strMaxLength = SharedObjects.getEnvironmentValue("MaxBarcodeValueLength");
		if(strMaxLength == null || strMaxLength.length() == 0)
		{
			strMaxLength = "30";
		}
		int maxLength = Integer.parseInt(strMaxLength);
		if(maxLength < 2)
		{
			maxLength = 2;
		}
		return maxLength;
	}

	/**
	 * Reads BaseBarcodeValueLength, defaulting to 16; negative settings become 0.
	 */
	protected static int getBaseBarcodeLength()
	{
		String strBaseLength = SharedObjects.getEnvironmentValue("BaseBarcodeValueLength");
		if(strBaseLength == null || strBaseLength.length() == 0)
		{
			strBaseLength = "16";
		}
		int baseLength = Integer.parseInt(strBaseLength);
		if(baseLength < 0)
		{
			baseLength = 0;
		}
		return baseLength;
	}

	/**
	 * Reads RandomBarcodeAppendAttempts, defaulting to 50 when unset; zero or a negative setting
	 * becomes 30.
	 */
	protected static int getRandomBarcodeAppendAttempts()
	{
		String strAttempts = SharedObjects.getEnvironmentValue("RandomBarcodeAppendAttempts");
		if(strAttempts == null || strAttempts.length() == 0)
		{
			strAttempts = "50";
		}
		int attempts = Integer.parseInt(strAttempts);
		if(attempts <= 0)
		{
			attempts = 30;
		}
		return attempts;
	}

	/**
	 * Append random string to barcode so that it is unique
	 */
	protected static String appendRandomStringToBarcode(String barcode, DataBinder binder)
	{
		// For example, base "ABC" with a maximum of 30 gets up to 27 upper-cased GUID characters;
		// a shorter GUID is appended whole. Callers pass a base no longer than the maximum minus
		// one, so the room left is at least one.
		String strRandom = StringUtils.createGUIDEx(30, 0, null);
		strRandom = strRandom.toUpperCase();
		int maxLength = getBarcodeMaxLength();
		int ranLength = maxLength - barcode.length();
		if(strRandom.length() >= ranLength)
		{
			strRandom = strRandom.substring(0, ranLength);
		}
		barcode = barcode + strRandom;
		return barcode;
	}

	/**
	 * Checks the barcode against the field format template.
	 * @throws DataException
	 * @throws ServiceException
	 */
	protected static boolean isBarcodeValidUsingFFT(String barcode, String barcodeType,
		Workspace ws, DataBinder binder, Service s)
		throws ServiceException, DataException
	{
		// Writes the barcode and meta definition locals for the type, then reports any exception
		// from the format check as false. The locals stay set afterwards either way.
		if(barcodeType.equals("user"))
		{
			binder.putLocal("uBarcode", barcode);
			binder.putLocal("fftMetaDefinitionName", "UserMetaDefinition");
		}
		else if(barcodeType.equals("storage"))
		{
			binder.putLocal("dBarcode", barcode);
			binder.putLocal("fftMetaDefinitionName", "StorageMetaDefinition");
		}
		else if(barcodeType.equals("external"))
		{
			binder.putLocal("dBarcode", barcode);
			binder.putLocal("fftMetaDefinitionName","PhysicalCustomMetaDefinition");
		}
		try
		{
			validateFieldFormatOnTheServerSide(ws, binder, s);
			return true;
		}catch(Exception e)
		{
			return false;
		}
	}


	/**
	 * Validates fields based on field format template on the server side.
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected static void validateFieldFormatOnTheServerSide(Workspace ws,
		DataBinder binder, ExecutionContext cxt) throws DataException, ServiceException
	{
		// Runs only when either server-side setting is on and the binder's isSkipFFTValidation is
		// false. The meta definition name is mapped to a form, and a form already recorded in
		// formValidated is skipped.
		boolean isValidateOnServerSide = SharedObjects.getEnvValueAsBoolean("fftValidateFormatOnServerSide", false);
		boolean isValidateBarcodeOnServerSide = SharedObjects.getEnvValueAsBoolean("fftValidateBarcodeOnServerSide", false);
		boolean isSkipFFTValidation = StringUtils.convertToBool(binder.getAllowMissing("isSkipFFTValidation"), false);
		if (!isSkipFFTValidation && (isValidateOnServerSide || isValidateBarcodeOnServerSide))
		{
			String fftMetaDefintionName = binder.getLocal("fftMetaDefinitionName");
			String formName = getFormFromMetaDefinitionTableName(fftMetaDefintionName);
			String formAlreadyValidated = binder.getAllowMissing("formValidated");
			// A null formValidated, or a different form, goes on to validation; equalsIgnoreCase
			// on a null argument gives false.
			if (formAlreadyValidated != null && formAlreadyValidated.equalsIgnoreCase(formName))
			{
				return;
			}

			if (formName == null || formName.length() == 0)
			{
				return;
			}
			// The form's table is loaded from fieldFormatMeta.hda only the first time it is
			// needed, since loading publishes every form's table. If loading fails with
			// DataException, validation ends quietly.
			ResultSet rset = SharedObjects.getTable("fieldFormat" + formName);
			if (rset == null)
			{
				try
				{
					getFieldFormatDataResultSetFromFile("fieldFormatMeta.hda");
				}
				catch (DataException e)
				{
					return;
				}
				rset = SharedObjects.getTable("fieldFormat" + formName);
			}
			if (rset != null) //validate the forms based on the data in the table
			{
				DataResultSet drset = new DataResultSet();
				// Rows are walked on a private copy so the shared table's cursor is not moved. The
				// first row that fails throws, and formValidated is then not set.
				drset.copy(rset);

				drset.first();
				while ( drset.isRowPresent() )
				{
					validateCurrentRow(drset, binder, cxt, formName);
					drset.next();
				}
			}
			// This is also reached when no table exists for the form, so a form without rules is
			// marked as validated.
			binder.putLocal("formValidated", formName);
		}
	}

	/**
	 * Get the form name from a table like StorageMetaDefinition,
	 * PhysicalCustomMetaDefinition or UserMetaDefinition
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected static String getFormFromMetaDefinitionTableName(String metaDefinitionTableName)
			throws DataException, ServiceException
	{
		// Each FftMetaDefinitionTablesName row lists meta definition names in
		// dfftMetaDefinitionName, separated by commas with '^' as escape. The first row whose list
		// contains the exact name supplies dFormName, and null means no row matched.
		String formName = null;
		DataResultSet drset = SharedObjects.getTable("FftMetaDefinitionTablesName");
		drset.first();
		while (drset.isRowPresent())
		{
			String formNameList = ResultSetUtils.getValue(drset, "dfftMetaDefinitionName");
			Vector formNameVec = StringUtils.parseArray(formNameList, ',', '^');
			if (formNameVec.contains(metaDefinitionTableName))
			{
				formName = ResultSetUtils.getValue(drset, "dFormName");
				break;
			}
			drset.next();
		}
		return formName;
	}

	/**
	 * The reverse lookup matches formName against the table's first column and returns the raw
	 * comma-separated list of meta definition names, or null when the form is absent.
	 */
	protected static String getMetaDefinitionTableNameFromFormName(String formName)
	throws DataException, ServiceException
	{
		// get the index of the FFT meta definition name column
    	String metaDefinitionTableNameList = null;
		DataResultSet drset = SharedObjects.getTable("FftMetaDefinitionTablesName");
        int indexOfMetaDefTableName = ResultSetUtils.getIndexMustExist(drset,
				"dfftMetaDefinitionName" );
        Vector v = drset.findRow(0, formName);
        if ( v != null ) // form name found
        {
            metaDefinitionTableNameList = (String)v.elementAt(indexOfMetaDefTableName);
        }
        return metaDefinitionTableNameList;
	}

	/**
	 * Checks the binder value of one field against the format in the current row of the format
	 * table, and throws a ServiceException whose message is built from the row's error text or a
	 * default. Formats are turned into regular expressions by PcmScriptExtensions.
	 */
	public static void validateCurrentRow(DataResultSet drset, DataBinder binder,
		ExecutionContext cxt, String formName) throws DataException, ServiceException
	{
		String fieldName = ResultSetUtils.getValue(drset, "dFFTFieldName");
		String formatStr = ResultSetUtils.getValue(drset, "dFFTFormat");
		String errorStr = ResultSetUtils.getValue(drset, "dFFTError");
		String saveSymbol = ResultSetUtils.getValue(drset, "dFFTSaveSymbol");
		String validateOnUpdate = ResultSetUtils.getValue(drset, "dFFTFormatOnUpdate");
		String fieldValue = binder.getLocal(fieldName);
		boolean isValidateFieldOnUpdate = StringUtils.convertToBool(validateOnUpdate, false);
		boolean isEdit = StringUtils.convertToBool(binder.getAllowMissing("isEdit"), false);
		boolean isUpdate = StringUtils.convertToBool(
				binder.getAllowMissing("isUpdate"), false);

		// On edit or update, a row is checked only when dFFTFormatOnUpdate is true; for example,
		// isEdit=1 with an empty flag skips the field.
		if ((isEdit || isUpdate) && !isValidateFieldOnUpdate)
			return;
		int indexOfFirstSymbol = PcmScriptExtensions.findFirstSymbolInFormat(formatStr);
		String formatInRegEx = PcmScriptExtensions.convertFieldFormatToRegEx(formatStr);
		String fieldCaption = PcmScriptExtensions.fftGetCaptionForField(fieldName, binder, cxt);
		boolean isRegEx = false;
		boolean hasStarInFormat = false;
		if (indexOfFirstSymbol == -2) //user enters a regualr expression as the format
		{
			isRegEx = true;
		}
		if (indexOfFirstSymbol == -3) //format has '*'
		{
			hasStarInFormat = true;
		}
		// formatWithOutSymbols only feeds the default error text; matching always uses
		// formatInRegEx.
		String formatWithOutSymbols = formatStr;
		if (!StringUtils.convertToBool(saveSymbol, false)
			&& !isRegEx && !hasStarInFormat) //we need to strip of all the symbols
													//from the format for the error message
		{
				// Passing the format as both arguments strips the symbol positions out of the
				// format itself, so the message shows the format without them.
				formatWithOutSymbols = stripSymbolsOffTheValue(formatStr, formatStr);
		}

		if (errorStr.length() == 0) //no error string provided by the user
		{
			errorStr = LocaleUtils.encodeMessage("wwDoesNotMatchFormatForField", null,
					formatWithOutSymbols, fieldCaption);
		}
		else //error string provided by the user
		{
			errorStr = LocaleResources.getString(errorStr, cxt);
		}
		// The whole message, with hints for optional values, literals and brackets, is built
		// before matching, though it is used only on failure.
		String message = "'" + fieldValue + "' " + errorStr; //user entered field value
															//does not match error string
		if (!isRegEx && formatStr.indexOf("[") >= 0 )
		{
			message = message + "\n" + LocaleUtils.encodeMessage("wwOptionalValues", null);
		}
		if (!isRegEx && formatStr.indexOf("\"") >= 0 )
		{
			message = message + "\n" + LocaleUtils.encodeMessage("wwLiteralValues", null);
		}
		if (!isRegEx && (formatStr.indexOf("*") >= 0) &&
				(fieldValue.indexOf("(") >=0 || fieldValue.indexOf(")") >= 0 )
			)
		{
			message = message + "\n" + LocaleUtils.encodeMessage("wwRemoveBrackets", null);
		}
		// String.matches needs the entire value to match the expression, not just part of it.
		if (!fieldValue.matches(formatInRegEx)) //field does not match the format
		{
			// An empty value passes unless a meta definition for the form marks the field as
			// required.
			if (fieldValue.length() != 0 || isFieldRequriedForForm(formName, fieldName))
			{
				// When symbols are saved and the value has the same length as the format, the
				// symbols were typed in place; the check is retried with those positions removed
				// before failing.
				if (StringUtils.convertToBool(saveSymbol, false) &&
					(fieldValue.length() == formatStr.length())) //we need to strip off symbols also
				{
					String valueWithOutSymbol = stripSymbolsOffTheValue(fieldValue, formatStr);
					if (valueWithOutSymbol.matches(formatInRegEx))
					{
						return;
					}
				}
				throw new ServiceException(message);
			}
		}
	}

	/**
	 * Checks if the field is required for a given form of PCM e.g. Physical Custom Object from the
	 * metadefinition associated with the form.
	 * @throws ServiceException
	 * @throws DataException
	 */
	protected static boolean isFieldRequriedForForm(String formName, String fieldName)
		throws DataException, ServiceException
	{
		// Looks up the form's meta definition tables and returns true at the first table whose row
		// for the field has a true dIsRequired. Missing tables, and tables without the field, are
		// skipped.
		String metaDefTableNameList = getMetaDefinitionTableNameFromFormName(formName);
		Vector metaDefTableNameNameVec = StringUtils.parseArray(metaDefTableNameList, ',', '^');
		String metaDefTableName = null;
		for (int i=0; i<metaDefTableNameNameVec.size(); i++)
		{
			metaDefTableName = (String)metaDefTableNameNameVec.elementAt(i);
			DataResultSet drset = SharedObjects.getTable(metaDefTableName);
			String[] keys = {"dName", "dIsRequired"};
			if (drset != null)
			{
				FieldInfo [] fi = ResultSetUtils.createInfoList(drset, keys, true);
				Vector row = drset.findRow(fi[0].m_index, fieldName);
				if (row != null) //field was found
				{
					String requiredValue = (String)row.elementAt(fi[1].m_index);
					boolean isRequired = StringUtils.convertToBool(requiredValue, false);
					if (isRequired)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Strips the characters at the symbol positions of the format off the fieldValue.
	 */
	protected static String stripSymbolsOffTheValue(String fieldValue, String formatStr)
	{
		// Each pass cuts the format and the value at the first symbol's offset, keeping the
		// value's text before it and dropping the character at that position. For example, if the
		// format's first symbol is at index 2, "AB-12" becomes "AB" plus what follows, "12". The
		// offsets line up only when the value has the format's layout.
		String valueWithOutSymbols = "";
		String copyOfFormatStr = formatStr;
		String copyOfFieldValue = fieldValue;
		int indexOfSymbol = PcmScriptExtensions.findFirstSymbolInFormat(copyOfFormatStr);
		while (indexOfSymbol >= 0)
		{
			valueWithOutSymbols = valueWithOutSymbols +
				copyOfFieldValue.substring(0, indexOfSymbol);
			copyOfFormatStr = copyOfFormatStr.substring(indexOfSymbol+1, copyOfFormatStr.length());
			copyOfFieldValue = copyOfFieldValue.substring(indexOfSymbol+1, copyOfFieldValue.length());
			indexOfSymbol = PcmScriptExtensions.findFirstSymbolInFormat(copyOfFormatStr);
		}
		valueWithOutSymbols = valueWithOutSymbols + copyOfFieldValue;
		return valueWithOutSymbols;
	}

	/**
	 * Gets the field format table from the hda template in the app data directory.
	 *
	 * @param fileName
	 * @throws ServiceException
	 * @throws DataException
	 */
	public static DataResultSet getFieldFormatDataResultSetFromFile(String fileName)
	throws DataException, ServiceException
    {
        // Makes sure the fieldformattemplate folder exists under the app data directory. Each
        // result set in the file is treated as one form: it is copied into a seven-column set,
        // stripped of idcComponentName and published as "fieldFormat" plus the form name. All rows
        // are also gathered, with the form name prepended, into the returned set, which is empty
        // when the file is missing.
        DataBinder binder = new DataBinder();

        //load the fftTemplate from the app data directory
        String dir = DirectoryLocator.getAppDataDirectory();
        Properties props = null;
        FileUtils.checkOrCreateSubDirectory(dir, "fieldformattemplate/");
        dir += "fieldformattemplate/";

        String[] columns = {
            "dFFTFormName",
            "dFFTFieldName",
            "dFFTFormat",
            "dFFTSaveSymbol",
            "dFFTFormatOnUpdate",
            "dFFTFormatOnQuery",
            "dFFTError",
        };
        DataResultSet fieldFormatRS = new DataResultSet(columns);
        File file = new File(dir + fileName);
        if (file.exists())
        {
            binder = ResourceUtils.readDataBinder(dir, fileName);
            Enumeration resultSetEnum = binder.getResultSetList();

            //iterate through the result sets
            while(resultSetEnum.hasMoreElements())
            {
                String formName = (String)resultSetEnum.nextElement();
                ResultSet rs = binder.getResultSet(formName);
                DataResultSet drset = new DataResultSet(columns);
                drset.copy(rs);
                drset.removeFields(new String[]{"idcComponentName"});
                SharedObjects.putTable("fieldFormat" + formName, drset);

                drset.first();
                while(drset.isRowPresent())
                {
                    Vector v = drset.getCurrentRowValues();
                    Vector row= new Vector();
                    row.add(formName); //add the form name
                    for(int i = 0; i < v.size(); i++)
                    {
                        row.add(v.elementAt(i)); //add the row values
                    }
                    fieldFormatRS.addRow(row);

                    drset.next();
                }
            }
            fieldFormatRS.first();
        }
        return fieldFormatRS;
    }

	/**
	 * Helper function to validates that a barcode consist only of
	 * valid barcode characters.
	 */
	protected static boolean validateBarcodeChars(String barcode)
	{
		// check each character of the barcode
		char [] strArray = barcode.toCharArray();
		// An empty barcode passes. For example, "AB%1" is valid, while "ab" fails because
		// lower-case letters are not in the allowed set.
		for (int i=0; i < strArray.length; i++)
		{
			char ch = strArray[i];
			if (m_vaildBarcodeValues.indexOf(ch) < 0)
			{
				return false;
			}
		}
		return true;
	}

     private static final byte[] m_BARCODEALPHABET = {
          (byte)'A', (byte)'B', (byte)'C', (byte)'D', (byte)'E', (byte)'F',
          (byte)'G', (byte)'H', (byte)'I', (byte)'J', (byte)'K', (byte)'L',
          (byte)'M', (byte)'N', (byte)'O', (byte)'P', (byte)'Q', (byte)'R',
          (byte)'S', (byte)'T', (byte)'U', (byte)'V', (byte)'W', (byte)'X',
          (byte)'Y', (byte)'Z', (byte)'a', (byte)'b', (byte)'c', (byte)'d',
          (byte)'e', (byte)'f', (byte)'g', (byte)'h', (byte)'i', (byte)'j',
          (byte)'k', (byte)'l', (byte)'m', (byte)'n', (byte)'o', (byte)'p',
          (byte)'q', (byte)'r', (byte)'s', (byte)'t', (byte)'u', (byte)'v',
          (byte)'w', (byte)'x', (byte)'y', (byte)'z', (byte)'0', (byte)'1',
          (byte)'2', (byte)'3', (byte)'4', (byte)'5', (byte)'6', (byte)'7',
          (byte)'8', (byte)'9', (byte)'G', (byte)'S'};

///////////////////////////////////////////////////////////////////////////////////////////////////
///                            PCM COMMON/SUPPORT/HELPER CODE                                   ///
///////////////////////////////////////////////////////////////////////////////////////////////////
	public final static int F_TRIM = 0x00000020;
	/**
	 * F_USE_DEFAULTS means no flag bits. F_TRIM is the bit appendListFromSequence tests for
	 * trimming, and F_ALWAYS_COPY is passed to StringUtils.removeEscapeCharsEx.
	 */
	public final static int F_USE_DEFAULTS = 0;
	public final static int F_ALWAYS_COPY = 0x80;

	/**
	 * Column names are joined with commas and split again; for example, columns dName and dCaption
	 * give ["dName", "dCaption"]. With no columns, the result is a single empty string.
	 */
	public static String [] getTableColumnsList( DataResultSet drset )
		throws DataException
	{
		String columnNameList = "";
		FieldInfo fi [] = ResultSetUtils.createInfoList( drset, null, true );
		for ( int i = 0;i < fi.length; ++i )
		{
			if ( 0 == columnNameList.length() )
			{
				columnNameList = fi[i].m_name;
			}
			else
			{
				columnNameList = columnNameList + "," + fi[i].m_name;
			}
		}
		return columnNameList.split(",");
	}

	/**
	 * Creates the log folder under the app data directory if needed and returns its path, ending
	 * in a slash.
	 */
	public static String getPcmLogDir() throws ServiceException, DataException
	{
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String subDir = "evvotia/log/";
		FileUtils.checkOrCreateSubDirectory( dataDir, subDir );
		return ( dataDir + subDir );
	}

	/**
	 * True when path names a file directly in the log folder whose name starts with prefix, as the
	 * request and transaction logs are written.
	 */
	public static boolean isPcmLogFile( String path, String prefix ) throws ServiceException, DataException
	{
		String logDir = getPcmLogDir();
		return path.startsWith( logDir + prefix ) && ( path.indexOf( '/', logDir.length() ) < 0 )
			&& ( path.indexOf( '\\', logDir.length() ) < 0 );
	}

	/**
	 * Reads the item's dRootParentID, then recomputes the chosen bits of the root's dChildStatus:
	 * 0x1 for a frozen child and 0x2 for a not-obtainable child. Asking for both bits goes through
	 * updateChildStatus, so at most one update is made.
	 */
	public static void updateRootParentChildStatus( Workspace ws, String dID,
		boolean isUpdateFreezeStatus, boolean isUpdateUnObtainableStatus )
		throws DataException
	{
		ResultSet rset;

		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);

		queryProps.put("dID", dID);
		rset = ws.createResultSet("PhysicalQexternalDocInfo", args);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		String rootParentID = ResultSetUtils.getValue(drset, "dRootParentID");
		if( rootParentID == null || rootParentID.length() == 0 || rootParentID.equals("-1") )
		{
			return;
		}

		// The same Properties object backs args, so replacing dID retargets the second query at
		// the root parent.
		queryProps.put("dID", rootParentID);
		rset = ws.createResultSet("PhysicalQexternalDocInfo", args);
		drset = new DataResultSet();
		drset.copy(rset);
		// A missing or non-numeric dChildStatus is read as 0, meaning no bits set.
		String currentChildStatusStr = ResultSetUtils.getValue(drset, "dChildStatus");
		int currentChildStatus = NumberUtils.parseInteger( currentChildStatusStr, 0 );
		if ( isUpdateFreezeStatus && isUpdateUnObtainableStatus )
		{
			updateChildStatus( ws, rootParentID, currentChildStatus );
		}
		else if (  isUpdateFreezeStatus )
		{
			updateChildFreezeStatus( ws, rootParentID, currentChildStatus, true );
		}
		else if (  isUpdateUnObtainableStatus )
		{
			updateChildNotObtainableStatus( ws, rootParentID, currentChildStatus, true );
		}
	}

	/**
	 * Reads the root's current dChildStatus, defaulting to 0, and recomputes and writes the frozen
	 * bit.
	 */
	public static void updateChildFreezeStatus( Workspace ws, String rootParentID )
		throws DataException
	{
		ResultSet rset;

		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);

		queryProps.put("dID", rootParentID);
		rset = ws.createResultSet("PhysicalQexternalDocInfo", args);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		String currentChildStatusStr = ResultSetUtils.getValue(drset, "dChildStatus");
		int currentChildStatus = NumberUtils.parseInteger( currentChildStatusStr, 0 );
		updateChildFreezeStatus( ws, rootParentID, currentChildStatus, true );
	}

	/**
	 * Sets bit 0x1 when QallFrozenChildrenForParent finds any row and clears it otherwise. For
	 * example, status 2 with a frozen child becomes 3, and status 3 without one becomes 2. The
	 * database is written only when isUpdate is true and the bit changed, but the new status is
	 * always returned so calls can be chained.
	 */
	public static int updateChildFreezeStatus( Workspace ws, String rootParentID,
				int currentChildStatus, boolean isUpdate )
		throws DataException
	{
		String	updateQuery;
		boolean hasFrozenChild = hasFrozenChild( ws, rootParentID );
		if ( hasFrozenChild )
		{
			if (  ( currentChildStatus & 0x00000001) != 0 )  // already frozen
			{
				isUpdate = false; // no need to update the database
			}
			else
			{
				currentChildStatus |= 0x00000001;
			}
		}
		else if( !hasFrozenChild )
		{
			if (  ( currentChildStatus & 0x00000001) == 0 )  // already unfrozen status
			{
				isUpdate = false; // no need to update the database
			}
			else
			{
				currentChildStatus &= ~0x00000001;
			}
		}
		if ( isUpdate )
		{
			updateQuery = "Update ExtItems Set dChildStatus = " + currentChildStatus +
				" WHERE dID = " + toNumericID( rootParentID );
			ws.executeSQL( updateQuery );
		}
		return currentChildStatus;
	}

	/**
	 * The ID is parsed as a long before it is put into the SQL text, so only a plain number is
	 * ever appended; for example, " 42 " becomes "42", and "42x" or null raises a DataException.
	 */
	private static String toNumericID( String id ) throws DataException
	{
		try
		{
			return String.valueOf( Long.parseLong( id.trim() ) );
		}
		catch ( RuntimeException e )
		{
			throw new DataException( "Invalid dID value: " + id );
		}
	}

	/**
	 * Works like updateChildFreezeStatus, but on bit 0x2 and driven by
	 * QallNotObtainableChildrenForParent.
	 */
	public static int updateChildNotObtainableStatus( Workspace ws, String rootParentID,
				int currentChildStatus, boolean isUpdate )
		throws DataException
	{
		String	updateQuery;
		boolean isNotObtainable = isNotObtainableDueToReservation( ws, rootParentID );
		if ( isNotObtainable )
		{
			if (  ( currentChildStatus & 0x00000002) != 0 )  // already not obtainable
			{
				isUpdate = false; // no need to update the database
			}
			else
			{
				currentChildStatus |= 0x00000002;
			}
		}
		else if( !isNotObtainable )
		{
			if (  ( currentChildStatus & 0x00000002) == 0 )  // already obtainable status
			{
				isUpdate = false; // no need to update the database
			}
			else
			{
				currentChildStatus &= ~0x00000002;
			}
		}
		if ( isUpdate )
		{
			updateQuery = "Update ExtItems Set dChildStatus = " + currentChildStatus +
				" WHERE dID = " + toNumericID( rootParentID );
			ws.executeSQL( updateQuery );
		}
		return currentChildStatus;
	}

	/**
	 * Reads the root's current dChildStatus, defaulting to 0, and recomputes both bits.
	 */
	public static void updateChildStatus( Workspace ws, String rootParentID )
		throws DataException
	{
		ResultSet rset;

		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);

		queryProps.put("dID", rootParentID);
		rset = ws.createResultSet("PhysicalQexternalDocInfo", args);
		DataResultSet drset = new DataResultSet();
		drset.copy(rset);
		String currentChildStatusStr = ResultSetUtils.getValue(drset, "dChildStatus");
		int currentChildStatus = NumberUtils.parseInteger( currentChildStatusStr, 0 );
		updateChildStatus( ws, rootParentID, currentChildStatus );
	}

	/**
	 * Both helpers run with isUpdate false so neither writes; the second starts from the first's
	 * result. For example, status 1 with no frozen child but a not-obtainable one goes 1 to 0 to
	 * 2, and one update stores 2.
	 */
	public static void updateChildStatus( Workspace ws, String rootParentID,
		int currentChildStatus ) throws DataException
	{
		String	updateQuery;
		boolean isUpdate = false;
		// determine freeze status
		int statusAfterFreeze = updateChildFreezeStatus( ws,
			rootParentID, currentChildStatus, false );

		int statusAfterUnObtainable =  updateChildNotObtainableStatus( ws,
			rootParentID, statusAfterFreeze, false );

		if ( currentChildStatus != statusAfterUnObtainable )
		{
			isUpdate = true;
		}

		if ( isUpdate )
		{
			updateQuery = "Update ExtItems Set dChildStatus = " + statusAfterUnObtainable  +
				" WHERE dID = " + toNumericID( rootParentID );
			ws.executeSQL( updateQuery );
		}
	}

	/**
	 * True when QallNotObtainableChildrenForParent returns any row for the root parent.
	 */
	public static boolean isNotObtainableDueToReservation( Workspace ws,
			String rootParentID )
		throws DataException
	{
		String	query;
		ResultSet rset;

		query = "QallNotObtainableChildrenForParent";
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		queryProps.put("dRootParentID", rootParentID);
		rset = ws.createResultSet(query, args);
		if (rset.isRowPresent())
		{
			return true;
		}
		return false;
	}

	/**
	 * True when QallFrozenChildrenForParent returns any row for the root parent.
	 */
	public static boolean hasFrozenChild( Workspace ws, String rootParentID )
		throws DataException
	{
		String	query;
		ResultSet rset;

		query = "QallFrozenChildrenForParent";
		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);
		queryProps.put("dRootParentID", rootParentID);
		rset = ws.createResultSet(query, args);
		if (rset.isRowPresent())
		{
			return true;
		}
		return false;
	}

	/**
	 * Like getPcmLogDir, this and the next three helpers create their subfolder under the app data
	 * directory on demand and return its path with a trailing slash.
	 */
	public static String getPcmReportDir() throws ServiceException, DataException
	{
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String subDir = "evvotia/reports/";
		FileUtils.checkOrCreateSubDirectory( dataDir, subDir );
		return dataDir + subDir;
	}

	public static String getPcmConfigDir() throws ServiceException, DataException
	{
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String subDir = "evvotia/config/";
		FileUtils.checkOrCreateSubDirectory( dataDir, subDir );
		return dataDir + subDir;
	}

	public static String getPcmIrmtDir() throws ServiceException, DataException
	{
		String dataDir = DirectoryLocator.getAppDataDirectory();
		String subDir = "evvotia/OffSite/";
		FileUtils.checkOrCreateSubDirectory( dataDir, subDir );
		return dataDir + subDir;
	}

	public static String getPcmWizardDir() throws ServiceException, DataException
	{
    	String dataDir = DirectoryLocator.getAppDataDirectory();
		String subDir = "evvotia/wizard/";
		FileUtils.checkOrCreateSubDirectory( dataDir, subDir );
		return dataDir + subDir;
	}

	/**
	 * UieHandler takes the service before the binder, the reverse of this method's order.
	 */
	public static void validateMetaDataEx (String metadefinition,
		boolean useContentServerSecurity, DataBinder binder, Service service )
		throws DataException, ServiceException
	{
		UieHandler.validateMetaDataEx( metadefinition, useContentServerSecurity,
			service, binder );
	}

	/**
	 * Builds a set with DocMetaDefinition's columns, merges in the named table's columns and its
	 * rows keyed on dName without replacing, wraps it in MetaFieldData and republishes it under
	 * the same name. A missing table leaves everything unchanged.
	 */
	public static void loadMetaFieldDataTable( String tablename )
		throws DataException, ServiceException
	{
		MetaFieldData metaData = new MetaFieldData();
		DataResultSet drset = new DataResultSet();
		DataResultSet docMetaDef = SharedObjects.getTable( "DocMetaDefinition" );
		drset.copyFieldInfo( docMetaDef );
		DataResultSet tableDef = SharedObjects.getTable( tablename );
		if ( null != tableDef )
		{
			drset.mergeFields( tableDef );
			drset.merge( "dName", tableDef, false );
			metaData.init( drset );
			SharedObjects.putTable( tablename , metaData );
		}
	}

	public static void addChargeTransaction( String type )
	{
		boolean createReservationCharges = SharedObjects.getEnvValueAsBoolean( "EnableReservationCharges", false );
		boolean createCreationCharges = SharedObjects.getEnvValueAsBoolean( "EnableCreationCharges", false );
		boolean createDestructionCharges = SharedObjects.getEnvValueAsBoolean( "EnableDestructionCharges", false );
		if ( type.equals("Reservation") )
		{
			if ( ! createReservationCharges )
			{
				return;
			}
		}
		else if ( type.equals( "Creation" ) )
		{
			if ( ! createCreationCharges )
			{
				return;
			}
		}
		else if ( type.equals( "Destruction" ) )
		{
			if ( ! createDestructionCharges )
			{
				return;
			}
		}
		else
		{
			return;
		}
	}

	/**
	 * Parameters are the report type, a source result set from the binder or shared tables, the
	 * name of a setting that lists field names, and the target name. Rows whose dName matches each
	 * listed field are copied in list order into the target. Any exception ends the action without
	 * adding the target.
	 */
	public void pcmPrepareReportResultSet()
	{
		DataResultSet rset = null;
		try
		{
			String type = m_currentAction.getParamAt( 0 );
			String resultSetName = m_currentAction.getParamAt( 1 );
			String fieldsStr = m_currentAction.getParamAt( 2 );
			String newResultSetName = m_currentAction.getParamAt( 3 );
			if ( null != resultSetName )
			{
				rset = ( DataResultSet )m_binder.getResultSet( resultSetName );
				if ( null == rset )
				{
					rset = SharedObjects.getTable( resultSetName );
				}
			}

			if ( null == rset )
			{
				return;
			}
			// When the setting is absent, ChargeTransaction and ChargeInvoice fall back to fixed
			// field lists; other types then have no list and stop at the empty check.
			String fields = SharedObjects.getEnvironmentValue( fieldsStr );
			if ( null == fields )
			{
				if ( type.equals( "ChargeTransaction" ) )
				{
					fields = "dTransactionDate, dTransactionDesc, dChargeTypeID, " +
						"dChargeAmount, dDocName";
				}
				else if ( type.equals( "ChargeInvoice" ) )
				{
					fields = "dInvoiceID, dInvoiceDate, dInvoiceDesc, dInvoiceAmount, "+
						"dBillerID";
				}
			}
			Vector v = StringUtils.parseArrayEx( fields, ',', '^', true );
			if ( null == v || 0 == v.size() )
			{
				return;
			}
			DataResultSet drset = new DataResultSet();
			drset.copyFieldInfo( rset );
			String field = null;
			FieldInfo[] fi = ResultSetUtils.createInfoList(rset, new String[]{"dName", "dCaption" }, true );
			for( int i = 0; i < v.size(); ++i )
			{
				field =( String )v.elementAt( i );
				if ( null != field && field.length() > 0 )
				{
					rset.first();
					Vector row = rset.findRow( fi[0].m_index, field );
					if ( null != row )
					{
						drset.addRow( row );
					}
				}
			}
			m_binder.addResultSet( newResultSetName, drset );

			return;
		}
		catch ( Exception e )
		{
			rset = null;
			return;
		}
	}

	/**
	 * Parameter 0 names the result set and the rest name its fields to localize. DataResultSet and
	 * FileResultSet instances are changed in place; other kinds are first copied into a new
	 * mutable set.
	 */
	public void localizeResultSetValues()
		throws DataException, ServiceException
	{
	        //get the result set name
        	String strResultSet = m_currentAction.getParamAt( 0 );
        	ResultSet tempResultSet = this.m_binder.getResultSet(strResultSet);
        	MutableResultSet auditResultSet = null;
        	if (tempResultSet == null || tempResultSet.isEmpty() == true)
        		return;
        	if (tempResultSet instanceof DataResultSet)
        		auditResultSet = (DataResultSet)tempResultSet;
        	else if(tempResultSet instanceof FileResultSet)
        		auditResultSet = (FileResultSet)tempResultSet;
        	else
        	{
        		auditResultSet = RecordsProcessingUtils.createMutableResultSet(null);
        		auditResultSet.copy(tempResultSet);
        	}

		int len = m_currentAction.getNumParams();
		String[] fields = new String[len - 1];
		for( int i = 1; i < len; i++ )
			fields[i-1] = m_currentAction.getParamAt( i );
		
		localizeResultSetValuesEx(strResultSet, auditResultSet, fields, m_binder, m_service);
	}
	
	/**
	 * Ordinary fields hold locale keys, which are replaced by their localized text. Fields marked
	 * "YesNo", for example "YesNodIsRequired" for column dIsRequired, become localized wwYes or
	 * wwNo depending on whether the value converts to true. The set is rewound and stored under
	 * its original name.
	 */
	public static void localizeResultSetValuesEx(String strResultSet, MutableResultSet auditResultSet, String[] fields, DataBinder binder, Service service)
        	throws DataException, ServiceException
	{
        	//iterate through the fields with needs for translation
		int[] fieldIndices = new int[fields.length];
		int[] flagIndices = new int[fields.length];
		FieldInfo tempFieldInfo = new FieldInfo();
		for(int i = 0; i < fields.length; i++)
		{
			String fieldName = fields[i];
			//fields marked with "YesNo" are flags; the column name follows the 5-character marker
			if(fieldName.indexOf("YesNo") > -1)
			{
				auditResultSet.getFieldInfo(fieldName.substring(5), tempFieldInfo);
				flagIndices[i] = tempFieldInfo.m_index;
				fieldIndices[i] = -1;
			}
			else
			{
				auditResultSet.getFieldInfo(fieldName, tempFieldInfo);
				fieldIndices[i] = tempFieldInfo.m_index;
				flagIndices[i] = -1;
			}
		}
		//then iterate through the rows and translate/overwrite the values
		String tempRaw = null;
		String tempLocalized = null;
		auditResultSet.first();
		while(auditResultSet.isRowPresent())
		{
			//first deal with the tokenized strings
			for(int i = 0; i < fieldIndices.length; i++)
			{
				if(fieldIndices[i] > -1)
				{
					tempRaw = auditResultSet.getStringValue(fieldIndices[i]);
					tempLocalized = LocaleResources.getString(tempRaw, service);
					auditResultSet.setCurrentValue(fieldIndices[i], tempLocalized);
				}
			}
			//then deal with the Yes/No values
			for(int i = 0; i < flagIndices.length; i++)
			{
				if(flagIndices[i] > -1)
				{
					tempRaw = auditResultSet.getStringValue(flagIndices[i]);
					if(StringUtils.convertToBool(tempRaw, false) == true)
						tempLocalized = LocaleResources.getString("wwYes", service);
					else
						tempLocalized = LocaleResources.getString("wwNo", service);
					auditResultSet.setCurrentValue(flagIndices[i], tempLocalized);
				}
			}
			auditResultSet.next();
		} 
		auditResultSet.first();
		//now add this new result set to the binder
		binder.addResultSet(strResultSet, auditResultSet);
	}
	
		/**
	 * Generate the ObjectNumber based on the ObjectNumber table
	 * and optional prefix that is associated with the object
	 */
	public static void generateObjectNumber(String objectType,
		String clmn, DataBinder binder, Service s)
		throws DataException, ServiceException
	{
		//generate the next objectNumber from the objectNber table
		//depending on the select type
		Workspace ws = s.getWorkspace();

		// Reads dNextIndex from QnextObjectNumber for the counter named objectType plus "ID", then
		// runs UnextObjectNumber with the same parameters. The number is left-padded with zeros to
		// the ObjectNumberPrefix width (default 10) and prefixed with the type's prefix; for
		// example, 123 with prefix BX becomes BX0000000123.
		ResultSet rset;

		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);

		queryProps.put("dCounterName", objectType+"ID");
		rset = ws.createResultSet("QnextObjectNumber", args);

		if (rset == null || rset.isEmpty())
		{
			String msg = LocaleUtils.encodeMessage(
				"csGenerateObjectNumberError",
				null, objectType);
			s.createServiceException(null, msg);
		}
		int nextIndex = ResultSetUtils.getIndexMustExist(rset, "dNextIndex");
		String objectNumber = rset.getStringValue(nextIndex);
		ws.execute("UnextObjectNumber", args);

		// Pad the objectNumber with leading zeros up to the width
		// given by the ObjectNumberPrefix variable
		String num = objectNumber;
		int l = objectNumber.length();
		int width = SharedObjects.getEnvironmentInt("ObjectNumberPrefix", 10);
		// Numbers already as long as the width, or longer, are used unpadded and never truncated.
		if (l < width)
		{
			int diff = width - l;
			char[] filler = new char[width];
			for (int i = 0; i < width; i++)
			{
				// Add '0' before the objectNumber
				char ch = (i < diff) ? '0' : objectNumber.charAt(i-diff);
				filler[i] = ch;
			}
			num = new String(filler);
		}

		// Finally, add the objectTypePrefix that is associated with
		// the object type.
		String objectTypePrefix = getObjecTypePrefix(objectType,ws);
		num = objectTypePrefix + num;

		// put it into the binder
		binder.putLocal(clmn, num);
	}

	// Get the objectTypePrefix from the objectType table
	public static String getObjecTypePrefix( String objectType, Workspace ws )
		throws DataException, ServiceException
	{
		// Returns the type's dObjectTypePrefix, or "" when there is no row or the value is null.
		String objectTypePrefix = "";

		Properties queryProps = new Properties();
		PropParameters args = new PropParameters(queryProps);

		queryProps.put("dObjectTypeID", objectType);
		ResultSet rset = ws.createResultSet("QobjectType", args);

		if (rset != null && rset.isRowPresent())
		{
			objectTypePrefix = ResultSetUtils.getValue(rset, "dObjectTypePrefix");
			if (objectTypePrefix == null)
			{
				objectTypePrefix = "";
			}
		}

		return objectTypePrefix;
	}

	/**
	 * Parse value strings from a sparse array separated by a specified
	 * character. If a sequence or array of characters is escaped by
	 * another character then please call the extended method.
	 * @see #parseArrayEx(String,char,char,char,boolean,boolean)
	 * @param sep character that separates strings of values
	 * @param esc escape character
	 * @param txt text qualifier
	 * @return Vector of strings parsed from the array
	 */
	public static Vector parseArray(String str, char sep, char esc, char txt)
	{
		// Equivalent to parseArrayEx with no trimming and with text qualifiers left in place.
		return parseArrayEx(str, sep, esc, txt, false, false);
	}

	/**
	 * Parse value strings from a sparse array separated by a specified
	 * character.
	 * @param sep character that separates strings of values
	 * @param esc escape character
	 * @param txt text qualifier
	 * @param isDoTrim perform a whitespace trim operation on the parsed values
	 * @param removeTextQualifier removes the enclosing quotes of text qualified
	 * strings and converts any escape sequences to there literal equivalents.
	 * @return Vector of strings parsed from the array
	 */
	public static Vector parseArrayEx(String str, char sep, char esc, char txt,
			boolean isDoTrim, boolean removeTextQualifier)
	{
		// A null string gives an empty Vector; trimming is requested by passing the F_TRIM bit.
		Vector v = new Vector();
		if (str != null)
		{
			appendListFromSequence(v, str, 0, str.length(), sep, esc, txt,
			   (isDoTrim ? F_TRIM : F_USE_DEFAULTS), removeTextQualifier);
		}

		return v;
	}


	/**
	 * Add new Strings to a List for the specified
	 * character sequence.
	 *
	 * @param data
	 *            The List to add strings to, if list is null
	 *            an array list will be created
	 * @param sequence
	 *            the string of characters we are working from
	 * @param start
	 *            starting index in the sequence to begin reading
	 * @param sep
	 *            the separator character
	 * @param esc
	 *            the escape character
	 * @param txt
	 *            the quotation character (written without quotation marks)
	 * @param length
	 *            length of the sequence being read
	 * @param flags
	 *            flags for processing, see F_TRIM
	 * @param removeTextQualifier
	 *            removes the enclosing quotes of text qualified
	 * 			  strings and converts any escape sequences to there literal
	 *            equivalents.
	 * @return List of strings parsed from the sequence
	 */
	public static List appendListFromSequence(List data,
		CharSequence sequence, int start, int length, char sep, char esc,
		char txt, int flags, boolean removeTextQualifier)
	{
		// An empty sequence or a non-positive length returns data unchanged, possibly null. An
		// IdcCharSequence is searched directly; a String is read directly when its length exceeds
		// the given length by less than 500, and only this path honours the text qualifier;
		// anything else is copied into a builder first.
		if ((sequence == null) || (sequence.length() == 0) || (length <= 0))
		{
			return data;
		}

		// initialize memory
		if (data == null)
		{
			data = new ArrayList();
		}
		IdcCharSequence idcSequence = null;
		String curStrStr = null;
		if (sequence instanceof IdcCharSequence)
		{
			idcSequence = (IdcCharSequence) sequence;
		}
		else if (sequence instanceof String &&
				 sequence.length() - length < 500)
		{
			curStrStr = (String) sequence;
		}
		else
		{
			IdcStringBuilder subCharStr = new IdcStringBuilder();
			subCharStr.append(sequence, start, length);
			idcSequence = subCharStr;
			length -= start;
			start = 0;
		}

		// Only the F_TRIM bit is tested; other flag bits are ignored here.
		boolean isDoTrim = (flags & F_TRIM) > 0;
		int index = start;
		String sepStr = null;

		// A single-slot array lets StringUtils.removeEscapeCharsEx supply and refill one builder,
		// which is reset and reused for every piece.
		IdcStringBuilder[] refBuilder = null;
		int endIndex = start + length;
		while (true) // iterate through the sequence reading one value at a time
		{
			String addStr = null;
			boolean textQualifierExists = false;
			int textEnd = 0;
			if (start < endIndex)
			{
				if (idcSequence != null)
				{
					if ( sepStr == null )
					{
					  sepStr = Character.toString( sep );
					}
					// For example, "a,,b" with separator ',' yields "a", "", "b", and "a," yields
					// "a", "": empty pieces and a trailing separator each add "".
					index = idcSequence.indexOf(start, endIndex, sepStr, 0, 1, false);
				}
				else if (curStrStr.indexOf(txt, start) == start)
				{
					textEnd = curStrStr.indexOf(txt, start+1);
					index = curStrStr.indexOf(sep, textEnd);
					if (removeTextQualifier)
					{
						++start;
						index = textEnd;
						textQualifierExists = true;
					}
				}
				else
				{
					index = curStrStr.indexOf(sep, start);
				}

				if ((index >= endIndex) || (index < 0))
				{
					index = endIndex;
				}

				int curSubStrLen = index-start;
				if (curSubStrLen > 0)
				{
					if (refBuilder == null)
					{
					  refBuilder = new IdcStringBuilder[] { null };
					}
					else if (refBuilder[0] != null)
					{
					  refBuilder[0].setLength(0);
					}

		            // convert raw string to string
		            if (sep != esc)
		            {
		            	StringUtils.removeEscapeCharsEx(refBuilder,
		            		sequence, start, curSubStrLen,
		            		sep, esc, F_ALWAYS_COPY);
		            }
		            else
		            {
		            	if (refBuilder[0] == null)
		            	{
		            		refBuilder[0] = new IdcStringBuilder(curSubStrLen+10);
		            	}
		            	refBuilder[0].append(sequence, start, curSubStrLen);
		            }

		            if (isDoTrim)
		            {
		            	addStr = refBuilder[0].getTrimmedString(0,
		            		refBuilder[0].length());
		            }
		            else
		            {
		            	// toStringNoRelease keeps the builder's buffer for the next piece; the
		            	// buffer is released once, after the loop.
		            	addStr = refBuilder[0].toStringNoRelease();
		            }
				}
			}
			else
			{
				index = start;
			}

			if (addStr == null)
			{
				addStr = "";
			}
			data.add(addStr);

			// For a qualified piece, the next separator is searched for after the closing quote,
			// not after the shortened end used for copying.
			if (textQualifierExists)
			{
				index = curStrStr.indexOf(sep, textEnd);
			}
			if ((index < 0) || (index >= endIndex))
			{
				break;
			}
			start = index + 1;
		}

		if ((refBuilder != null) && (refBuilder[0] != null))
		{
			refBuilder[0].releaseBuffers();
		}

		return data;
	}

	/**
	 * Print the Folio by calling Folio manager
	 */
	public static void writeFolioItem(String tmpFileName,
			Workspace ws, DataBinder binder, Service s)
			throws ServiceException, DataException
	{
		// Writes the folio cached on the service to the temporary file, registers the file for
		// cleanup, and sets the primary-file locals. For example, isTemplate=1 gives dExtension
		// xcst and format text/xcst, while anything else gives xcsr. xCpdIsLocked is always set to
		// "1".
		DataBinder folioBinder = getFolioObject(s);
		if(folioBinder == null)
		{
			throw new ServiceException("csCpdFolioNotLoaded");
		}

		FolioManager manager = getFolioManager(ws, s);
		manager.writeFolio(folioBinder, tmpFileName);

		binder.addTempFile(tmpFileName);

		// use text/xcst for folio templates, xcsr otherwise
		boolean isTemplate = DataBinderUtils.getBoolean(binder, "isTemplate", false);
		String format = isTemplate ? "xcst" : "xcsr";

		binder.putLocal("primaryFile:path", tmpFileName);
		binder.putLocal("dExtension", format);
		binder.putLocal("dFormat", "text/" + format);
		binder.putLocal("primaryFile:format", "text/" + format);
		binder.putLocal("xCpdIsLocked", "1");
	}

	/**
	 * Retrieve the cached Folio object
	 */
	protected static DataBinder getFolioObject(Service s)
			throws ServiceException
	{
		// The folio must already be cached under FolioObject; otherwise this throws
		// csCpdFolioMissing.
		DataBinder folioObject = (DataBinder)s.getCachedObject("FolioObject");
		if(folioObject == null)
		{
			throw new ServiceException("csCpdFolioMissing");
		}
		return folioObject;
	}

	/**
	 * Load the FolioManager object
	 */
	protected static FolioManager getFolioManager(Workspace ws, Service s)
			throws DataException, ServiceException
	{
		// One FolioManager is created and initialized per service on first use, then reused from
		// the service cache.
		FolioManager manager = (FolioManager)s.getCachedObject("FolioManager");
		if(manager == null)
		{
			manager = new FolioManager();
			manager.init(ws, s);

			// Saves the FolioManager object
			s.setCachedObject("FolioManager", manager);
		}
		return manager;
	}

	/**
	 * Helper function to log changes to the perm and actual locations to audit
	 *
	 * @param objectInfo	the object to view
	 * @param locType		perm or actual
	 * @param objectID		physical content object ID
	 * @param newLocation	new perm or actual location
	 * @param newContainer	new perm or actual container
	 */
	public static void auditLocationChange(DataResultSet objectInfo, String locType, String objectID,
		String newLocation, String newContainer, Service s)
		throws DataException, ServiceException
	{
		// A locType of "perm" reads the permanent fields and any other value reads the actual
		// ones. SetToActual and SetToPerm take the new values from objectInfo itself. Location IDs
		// are converted to barcodes for the audit text, and a value with no match shows as "".
		Workspace ws = s.getWorkspace();
		String fieldLocation = "";
		String fieldContainer = "";

		//determine strings from locType
		if(locType.equals("perm"))
		{
			fieldLocation = "dPermLocation";
			fieldContainer = "dPermContainer";
		}
		else
		{
			fieldLocation = "dActualLocation";
			fieldContainer = "dActualContainer";
		}

		//check for any changes in the locations
		String objectName = ResultSetUtils.getValue(objectInfo, "dDocName");
		String oldLocation = ResultSetUtils.getValue(objectInfo, fieldLocation);
		String oldContainer = ResultSetUtils.getValue(objectInfo, fieldContainer);

		if(newLocation.equals("SetToActual"))
		{
			newLocation = ResultSetUtils.getValue(objectInfo, "dActualLocation");
			newContainer = ResultSetUtils.getValue(objectInfo, "dActualContainer");
		}
		else if(newLocation.equals("SetToPerm"))
		{
			newLocation = ResultSetUtils.getValue(objectInfo, "dPermLocation");
			newContainer = ResultSetUtils.getValue(objectInfo, "dPermContainer");
		}
		else
		{
			if(newLocation == null)
				newLocation = "";
			if(newContainer == null)
				newContainer = "";
		}
		//check the changes for both
		boolean isContainerChanged = (oldContainer == null) ? (newContainer != null)
			: !oldContainer.equals(newContainer);
		if(!(oldLocation.equals(newLocation)) || isContainerChanged)
		{
			// A fresh binder keeps the audit locals out of the caller's binder.
			DataBinder binder = new DataBinder();
			binder.putLocal("auditObjectType", "wwPcmLocationChange");
			binder.putLocal("auditActionClass", "wwEdit");
			binder.putLocal("auditAction", "wwEdit");
			binder.putLocal("auditResultSet", "");
			binder.putLocal("dSource", "Physical");

			String locationName = "";
			if(locType.equals("actual"))
				locationName = LocaleResources.getString("wwErdActualLocation", s);
			else
				locationName = LocaleResources.getString("wwErdPermLocation", s);

			//get the values and names for the old and new locations
			boolean isPerm = locType.equals("perm");
			String[] newLocationValues = PcmLocationUtils.getBarcodeFromLocation(newLocation, newContainer, isPerm, ws, binder);
			String[] oldLocationValues = PcmLocationUtils.getBarcodeFromLocation(oldLocation, oldContainer, isPerm, ws, binder);

			newLocation = "";
			if(newLocationValues != null)
				newLocation = newLocationValues[0];
			oldLocation = "";
			if(oldLocationValues != null)
				oldLocation = oldLocationValues[0];

			//create the details and comments line of the audit
			String details, comments;
			details = LocaleResources.getString("wwPcmLocationAuditString", s,
				new Object[] {locationName, oldLocation, newLocation} );
			comments = "";

			//actually generate the audit entry
			NorraNoAudit.traceEventSuccess(ws, s, binder,
				objectID, objectName, details, comments);
		}
	}

	/**
	 * Action for logging to audit the actual location comment change
	 *
	 * @param objectInfo	the object to view
	 * @param objectID		physical content ID
	 * @param newLocComment	new actual location comment
	 */
	public static void auditLocationCommentChange(DataResultSet objectInfo, String objectID,
		String newLocComment, Service s)
		throws DataException, ServiceException
	{
		// Null old and new comments both become "", so a null compared with "" is not audited as a
		// change.
		Workspace ws = s.getWorkspace();
		String fieldLocComment = "";

		fieldLocComment = "dActualLocationComments";

		//check for any changes in the location comment
		String objectName = ResultSetUtils.getValue(objectInfo, "dDocName");
		String oldLocComment = ResultSetUtils.getValue(objectInfo, fieldLocComment);

		if(newLocComment == null)
		{
			newLocComment = "";
		}

		if(oldLocComment == null)
		{
			oldLocComment = "";
		}

		if(!(oldLocComment.equals(newLocComment)))
		{
			DataBinder binder = new DataBinder();
			binder.putLocal("auditObjectType", "wwPcmLocationChange");
			binder.putLocal("auditActionClass", "wwEdit");
			binder.putLocal("auditAction", "wwEdit");
			binder.putLocal("auditResultSet", "");
			binder.putLocal("dSource", "Physical");

			String locationName = "";
			locationName = LocaleResources.getString("wwErdActualLocComment", s);

			//create the details and comments line of the audit
			String details, comments;
			details = LocaleResources.getString("wwPcmLocationAuditString", s,
				new Object[] {locationName, oldLocComment, newLocComment} );
			comments = "";

			//actually generate the audit entry
			NorraNoAudit.traceEventSuccess(ws, s, binder,
				objectID, objectName, details, comments);
		}
	}

	/**
	 * Action form that runs the load against the service's own binder and workspace.
	 */
	public void loadObjectTypes()
		throws DataException
	{
		Workspace ws = this.m_service.getWorkspace();
		loadObjectTypes( this.m_binder, ws );
	}

	/**
	 * Runs QobjectTypesNotAll with the binder as parameters and publishes a private copy as the
	 * shared table ObjectTypesNoAll, replacing any earlier one.
	 */
	public static void loadObjectTypes( DataBinder binder, Workspace ws )
		throws DataException
	{
		String query = "QobjectTypesNotAll";
		ResultSet rset = ws.createResultSet(query, binder);
		DataResultSet drset = new DataResultSet();
		drset.copy( rset );
		SharedObjects.putTable( "ObjectTypesNoAll", drset );
	}

	/**
	 * Merges the second shared table into the first on colName, passing isReplace through to
	 * DataResultSet.merge, and republishes the result under the base name.
	 */
	protected static void mergeResultSet( String baseRSName, String mergingRSName,
		String colName, boolean isReplace ) throws DataException, ServiceException
	{
		DataResultSet baseDRS = SharedObjects.getTable( baseRSName );
		DataResultSet mergingDRS = SharedObjects.getTable( mergingRSName );
		baseDRS.merge( colName, mergingDRS, isReplace );
		SharedObjects.putTable( baseRSName, baseDRS );
	}

	/**
	 * Works on a copy: each value in the column is treated as a locale key and replaced by its
	 * text, then rows are sorted by that column. Sorting after localizing makes the order follow
	 * the displayed text, and the sorted copy replaces the original binder set.
	 */
	public void localizeAndSortResultSetByColumn()
		throws DataException
	{
		String strResultSetName = m_currentAction.getParamAt( 0 );
		String fieldName = m_currentAction.getParamAt( 1 );
		ResultSet rset = m_binder.getResultSet( strResultSetName );
		DataResultSet drset = new DataResultSet();
		drset.copy( rset );
		int columnIndex = drset.getFieldInfoIndex( fieldName );
		drset.first();
		while ( drset.isRowPresent() )
		{
			String value = LocaleResources.getString(
				drset.getStringValue(columnIndex), this.m_service );
			drset.setCurrentValue( columnIndex, value );
			drset.next();
		}

		drset.first();
		ResultSetUtils.sortResultSet( drset, new String[]{fieldName} );
		m_binder.addResultSet( strResultSetName, drset );
	}

	/**
	 * Returns a fixed release string and ignores its argument.
	 */
	public static Object idcVersionInfo( Object missingArg )
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
