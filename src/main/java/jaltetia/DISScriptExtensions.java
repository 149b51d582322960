/*
 * Script extension that adds six desktop integration functions: converting a date string to the
 * user's date format, formatting a date field from a result set's current row, returning a field's
 * type number, URL-encoding each path segment, and returning an image file as Base64. The
 * constructor pairs each function name with a row of the definition table. evaluateFunction checks
 * the argument count, requires a Service and cached UserData, converts the first two arguments to
 * strings, dispatches on the row's action code, and writes the result into the last params slot.
 * No script variables are defined, and getDateValueByName reads dates by reflection.
 */
package jaltetia;

import zendatra.common.ClassHelper;
import zendatra.common.EncodingUtils;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcDateFormat;
import zendatra.common.IdcLocale;
import zendatra.common.IdcTimeZone;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseStringException;
import zendatra.common.ScriptExtensionsAdaptor;
import zendatra.common.ScriptInfo;
import zendatra.common.ScriptUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSet;
import zendatra.server.DirectoryLocator;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

public class DISScriptExtensions extends ScriptExtensionsAdaptor
{
  public DISScriptExtensions()
  {
    // This extension provides no script variables.
    m_variableTable = new String []
    {
    };
    m_variableDefinitionTable = new int [][]
    {
    };

    // The script functions provided by this extension.
    m_functionTable = new String []
    {
      "disDateToFormDate",
      "disFormatResultSetDate",
      "disGetFieldType",
      "disUrlEscape",
      "disBase64Image",
      "disDateToFormDate2",
    };
    m_functionDefinitionTable = new int [][]
    {
      // action, argCount, arg0Type, arg1Type, returnType
      { 0,  1,  0,  -1,  0 },  // disDateToFormDate
      { 1,  3,  0,   0,  0 },  // disFormatResultSetDate
      { 2,  2,  0,   0,  2 },  // disGetFieldType
      { 3,  1,  0,   0,  0 },  // disUrlEscape
      { 4,  1,  0,   0,  0 },  // disBase64Image
      { 5,  1,  0,  -1,  0 },  // disDateToFormDate2
    };
  }

  /**
   * Shared by all callers for fullIso8601 output in disFormatResultSetDate; if init throws, the
   * stack trace is printed and the formatter keeps whatever state it had.
   */
  public static IdcDateFormat m_fullIso8601 = null;
  static
  {
    try
    {
      m_fullIso8601 = new IdcDateFormat();
      m_fullIso8601.init("yyyy-MM-dd'T'HH:mm:ss'Z'");
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public boolean evaluateFunction(ScriptInfo scriptInfo, Object [] params,
      ExecutionContext context) throws ServiceException
  {
    int [] def = (int [])scriptInfo.m_entry;
    String funcName = scriptInfo.m_key;

    // The last params slot receives the return value, so count is the number of real arguments;
    // e.g. disUrlEscape called with two arguments gives count 2, which differs from its argCount
    // of 1 and throws.
    int count = params.length - 1;
    int minArgs = def[1];
    if ((minArgs >= 0) && (minArgs != count))
    {
      String errMsg;
      errMsg = LocaleUtils.encodeMessage("csScriptEvalNotEnoughArgs", null,
          funcName, "" + minArgs);
      throw new IllegalArgumentException(errMsg);
    }
    
    // Get required args:
    Service service = ScriptExtensionUtils.getService(context,
        LocaleUtils.encodeMessage("csScriptMustBeInService", null, funcName,
        "Service"));
    DataBinder binder = service.getBinder();
    // Every function needs UserData cached in the context; without it a ServiceException is thrown
    // before any dispatch.
    UserData userData = (UserData)context.getCachedObject("UserData");
    if (userData == null)
    {
      // Failed to retrieve user data, and this function requires it
      String errMsg = LocaleUtils.encodeMessage("csUserDataNotAvailable", null,
          funcName);
      throw new ServiceException(errMsg);
    }
    String arg0 = null;
    String arg1 = null;
    // Only arguments whose type column is 0 are converted; arg1 also serves as the field name for
    // disFormatResultSetDate and disGetFieldType.
    if (count > 0)
    {
      if (def[2] == 0)
      {
        arg0 = ScriptUtils.getDisplayString(params[0], context);
      }
      else if (def[2] == 1)
      {
      }
    }
    if (count > 1)
    {
      if (def[3] == 0)
      {
        arg1 = ScriptUtils.getDisplayString(params[1], context);
      }
      else if (def[3] == 1)
      {
      }
    }

    // Set up return value(s)
    boolean returnBool = false;
    int returnInt = 0;
    double returnDouble = 0.0;
    String returnString = null;

    switch (def[0])
    {
      case 0: // disDateToFormDate
      case 5: // disDateToFormDate2
      	// An empty or missing input leaves returnString null.
      	if ((arg0!= null) && (arg0.length() != 0))
      	{
      		IdcDateFormat dFormat = new IdcDateFormat();
      		try
      		{
	        	// The input is parsed in this fixed pattern and in UTC; a failing init is ignored.
	        	dFormat.init("M/d/yy h:mm[:ss] {aa}!mAM,PM");
      		}
	        catch (Exception e) 
	        {
			}
	        dFormat.setTimeZone(new IdcTimeZone(0, "UTC")); 

	        // Output uses the user's locale date format, re-initialised from SystemDateFormat when
	        // that is set; a pattern that fails to parse keeps the locale format as it was.
	        IdcLocale lr = (IdcLocale)service.getLocaleResource(0);
	        if (null == lr)
	        {
	          String msg = "Failed to retrieve user locale for date conversions.";
	          throw new ServiceException(-1, msg);
	        }
	        IdcDateFormat newFormat = lr.m_dateFormat;
	        String f = SharedObjects.getEnvironmentValue("SystemDateFormat");
	        if ((f != null) && (f.length() > 0))
	        {
	          try
	          {
	            newFormat.init(f);
	          }
	          catch (ParseStringException ignore)
	          {
	          }
	        }
	        String returnDate=null;      	  
	        try
	        {
	        	// A null parse result leaves returnDate null; a thrown exception yields the
	        	// original input for disDateToFormDate2 and the fixed error text for
	        	// disDateToFormDate.
	        	Date date = dFormat.parseDate(arg0,null,null);
	        	if (null != date)
	        	{
	        		returnDate = newFormat.format(date, null);
	        	}
	        }
	        catch (Exception e) 
	        {
	        	// disDateToFormDate2 falls back to the original value
	        	if (def[0] ==  5)
	        	{
	        		returnDate = arg0;
	        	}
	        	else
	        	{
	        		returnDate = "Bad Date Format!";
	        	}
			}
        	returnString = returnDate;
      	}
        break;
      case 1: // disFormatResultSetDate
        returnString = "";
        String resultSetName = arg0;
        String fieldName = arg1;
        // The third argument is the format name, read directly from params because only the first
        // two are converted in advance.
        if (count >= 3)
        {
          String format = ScriptUtils.getDisplayString(params[2], context);
          ResultSet rset = binder.getResultSet(resultSetName);
          Date date = null;
          // The date comes from the result set's current row; an unknown format name, a missing
          // set, an empty set or no current row all return an empty string.
          if ((rset != null) && (!rset.isEmpty()) &&
              (rset.isRowPresent()) && (format != null))
          {
              date = getDateValueByName(rset, fieldName);
              if (date != null)
              {
                if (format.equalsIgnoreCase("rfc1123"))
                {
                  returnString = LocaleUtils.formatRFC1123Date(date);
                }
                else if (format.equalsIgnoreCase("fullIso8601"))
                {
                  returnString = m_fullIso8601.format(date, LocaleResources.m_utc);
                }
                else if (format.equalsIgnoreCase("odbc"))
                {
                  returnString = LocaleUtils.formatODBC(date);
                }
              }
            }
        }
        break;
      case 2: // disGetFieldType
        int fieldType = 0;
        resultSetName = arg0;
        fieldName = arg1;
        // Returns 0 when the result set or field is missing, otherwise the field's m_type number.
        if (resultSetName != null && fieldName != null)
        {
          ResultSet resultSet = binder.getResultSet(resultSetName);

          if (resultSet != null)
          {
            FieldInfo fi = new FieldInfo();
            if (resultSet.getFieldInfo(fieldName, fi))
            {
              fieldType = fi.m_type;
            }
          }
        }

        returnInt = fieldType;
        break;

      case 3: // disUrlEscape
        StringBuffer encodedUrl = new StringBuffer();
        // Tokens come from the untrimmed input while the slash checks use the trimmed copy. Empty
        // segments vanish, so a//b becomes a/b, and a leading or trailing slash is kept, so /a/b/
        // stays /a/b/ when nothing needs escaping.
        StringTokenizer st = new StringTokenizer(arg0, "/");

        String url = arg0.trim();
        boolean isFirstSlash = ((url.length()  > 0) && ( '/' == url.charAt(0)));
        boolean isLastSlash = (url.length()>1) && ( '/' == url.charAt(url.length() -1 ));
        int index = 0;
        while (st.hasMoreTokens())
        {

          String fragment = st.nextToken();
          // Each segment is URL-encoded as UTF-8 on its own, so the separating slashes are never
          // encoded.
          String escapedFragment = StringUtils.urlEncodeEx(fragment,
              false, "full", "UTF8");
          if ( index > 0 || isFirstSlash )
          {
            encodedUrl.append('/');
          }
          encodedUrl.append(escapedFragment);
          index++;
        }

        if (isLastSlash)
        {
          encodedUrl.append('/');
        }

        returnString = encodedUrl.toString();
        break;

      case 4: // disBase64Image
        // Load image
        // Determine length of input and output buffers
        try
        {
          String root = DirectoryLocator.getImagesDirectory();
          String fName = root + arg0;
          File file = new File(fName);
          String rootPath = new File(root).getCanonicalPath() + File.separator;
          if (!file.getCanonicalPath().startsWith(rootPath))
          {
            throw new IOException("Image path is outside the images directory: " + arg0);
          }
          byte inBuffer[] = new byte[(int) file.length()];
          FileInputStream in = new FileInputStream(file);

          // Read input image contents
          try
          {
            in.read(inBuffer);
          }
          finally
          {
            in.close();
          }
          // Base64 needs four characters for each started group of three bytes: a 10-byte file
          // gives ((10 + 2) / 3) << 2 = 16 characters.
          char[] buffer = new char[((inBuffer.length + 2) / 3) << 2];
          EncodingUtils.encodeBase64(inBuffer, 0, inBuffer.length, buffer, 0,
              0);
          returnString = String.valueOf(buffer);
        }
        catch (IOException ioexception)
        {
          // On an I/O error the stack trace is printed and the function returns a null string.
          ioexception.printStackTrace();
        }
        break;

      default:
        return false;
    }

    // Set up return value(s)
    params[count] = ScriptExtensionUtils.computeReturnObject(def[4],
        returnBool, returnInt, returnDouble, returnString);
    // The result was placed in params[count] by computeReturnObject, with def[4] choosing among
    // the return values; disGetFieldType is the only function that sets returnInt.
    return true;
  }


  public boolean evaluateValue(ScriptInfo scriptInfo, boolean [] isExistPtr,
      String [] valuePtr, ExecutionContext context, boolean checkExist)
      throws ServiceException
  {
    int [] def = (int [])scriptInfo.m_entry;
    String variableName = scriptInfo.m_key;

    // This variable requires a service to run.
    if (!(context instanceof Service))
    {
      // Outside a Service, rows whose def[1] is 1 report a missing, empty value instead of
      // failing; all others throw.
      if (def[1] == 1)
      {
        // Return empty string - that way we do not crash elements, logging,
        // etc.
        isExistPtr[0] = false;
        valuePtr[0] = "";
        return true;
      }
      else
      {
        String msg = "Script variable " + variableName +
            " must be evaluated in the context of a Service object.";
        throw new ServiceException(msg);
      }
    }

    boolean boolValue = false;
    String stringValue = null;
    switch (def[0])
    {
      // With no action cases, every variable takes the default: a def[1] of 0 treats it as a
      // string that exists when non-empty, and any other value as a boolean shown as 1 or 0.
      default:
        if (def[1] == 0)
        {
          if (checkExist)
          {
            isExistPtr[0] = (stringValue != null && stringValue.length() > 0);
          }
          else
          {
            valuePtr[0] = stringValue;
          }
        }
        else
        {
          if (checkExist)
          {
            isExistPtr[0] = boolValue;
          }
          else
          {
            valuePtr[0] = (boolValue == true) ? "1" : "0";
          }
        }
    }
    return true;
  }
  
  /**
   * Calls getDateValueByName through reflection, since not every ResultSet
   * implementation provides it.
   * 
   * @param rset ResultSet from the server
   * @param fieldName name of the date field
   * @return A Date object, or null
   */
  public static Date getDateValueByName(ResultSet rset, String fieldName)
  {
    Date retObj = null;
  
    try
    {
      // The result set's own class is loaded without creating an instance and is bound to rset, so
      // getDateValueByName is looked up on whatever implementation was passed.
      ClassHelper ch = new ClassHelper();
      ch.initWithoutInstatiate(rset.getClass().getName());
      ch.setObject(rset);
      Object obj = ch.invoke("getDateValueByName", fieldName);
      // A non-Date result counts as no value, and any exception is printed and also gives null.
      if (obj != null && obj instanceof Date)
      {
        retObj = (Date) obj;
      }
    }
    catch (Exception sct)
    {
      sct.printStackTrace();
    }
    return retObj;
  }

}
