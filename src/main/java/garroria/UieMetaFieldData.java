/*
 * Metadata validation that fills in missing required values before the standard MetaFieldData
 * checks run. Each row is one field: an empty required field takes its column default, then a
 * simple-profile rule default, then an environment "name:defaultValue", and otherwise fails; the
 * chosen value is written into the binder. Fields set to "1" that have a dRequires column add
 * their listed names to a dependency set that getIsRequired consults. validate stores the binder
 * so isValueInOptionListEx can find option lists kept in it.
 */
package garroria;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleUtils;
import zendatra.common.Report;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.server.DataUtils;
import zendatra.shared.DocProfileData;
import zendatra.shared.MetaFieldData;
import zendatra.shared.SharedObjects;

import java.util.Properties;
import java.util.Vector;

public class UieMetaFieldData extends MetaFieldData
{
	// index of the optional dRequires column, -1 if absent
  public int m_requiresIndex = -1;
  public DataBinder m_binder = null;
  public Properties m_requiredByDependencies = new Properties();

  @Override
  protected void initIndexes() throws DataException
  {
    super.initIndexes();
    try
    {
      // When the column is absent the lookup throws and the index stays -1, which turns off
      // dependency collection in validate.
      m_requiresIndex = ResultSetUtils.getIndexMustExist( this, "dRequires" );
    }
    catch( Exception e )
    {
      m_requiresIndex = -1;
    }
  }

  @Override
  public void validate( DataBinder binder, Workspace workspace, ExecutionContext cxt )
    throws ServiceException
  {
    m_binder = binder;
    m_requiredByDependencies.clear();
    // The loop drives the shared current-row cursor, so getStringValue reads the row being
    // checked.
    for(m_currentRow = 0; m_currentRow < m_numRows; ++m_currentRow)
    {
      String name = getStringValue(m_nameIndex);
      String value = binder.getSearchAllAllowMissing(name.toString());
      String type = getStringValue(m_typeIndex);

      boolean isRequired = StringUtils.convertToBool( getStringValue( m_isRequiredIndex ), false );
      if( isRequired && (value == null || value.length() <= 0) )
      {
        value = getStringValue(m_defaultIndex);
        if( value == null || value.length()<=0 )
        {
          //check the cache to see if this field may be a profile field also
          DocProfileData ruleData = (DocProfileData)cxt.getCachedObject( "RuleData" );
          if ( ruleData != null )
          {
            DataBinder ruleBinder = ruleData.getData();
            boolean isSimpleProfile = DataUtils.getBoolean( ruleBinder, "dpIsSimpleProfile", false );

            //allow overriding of the default with the simple profiles default value scheme
            if ( isSimpleProfile )
            {
              //get the rule specific default from the default binder values
              boolean fieldHasDefault = StringUtils.convertToBool( ruleBinder.getLocal( name + ".dprFieldHasDefault" ), false );
              if ( fieldHasDefault )
              {
                boolean dprDefaultIsCustom = StringUtils.convertToBool( ruleBinder.getLocal( name + ".dprDefaultIsCustom" ), false );
                if ( dprDefaultIsCustom )
                {
                    // A custom default takes the script text as the value; otherwise the first
                    // row's dpRuleValue of "<name>.DefaultRuleClauses" is used, when that set has
                    // a row.
                    value = ruleBinder.getLocal( name + ".dprDefaultCustomScript" );
                }
                else
                {
		  ResultSet fieldResultSet = ruleBinder.getResultSet(name + ".DefaultRuleClauses");
		  if (fieldResultSet != null && fieldResultSet.isRowPresent()) {
                    value = ResultSetUtils.getValue(fieldResultSet, "dpRuleValue");
                  }
                }
              }
            }
          }
        }

        // get default value from environment data of form field:defaultValue
        if ( value == null || value.length() <= 0 )
        {
            value = SharedObjects.getEnvironmentValue(name + ":defaultValue");
        }

        if ( value == null || value.length() <= 0 )
        {
       	   String msg = "No value found for a required field, please setup a default value in metadata set field definition or " +
         	  "in global simple profiles or in environment config( as fieldName:defaultValue)" ;
       	  Report.trace( "garroria", msg, null );
          // The thrown message names the field; the longer guidance text goes only to the trace.
          throw new ServiceException("Required field :" + name + "'s value was null or empty");
        }
       	// The resolved default is written into the binder so that super.validate and later steps
       	// see it.
       	binder.putLocal(name.toString(), value);
      } // required m-val checks.

      // This makes sure that checkboxes have a value set
      if( type.equalsIgnoreCase("checkbox") )
      {
        // Checkbox values that are empty or the literal false are stored as "0", the literal true
        // as "1"; any other value is left unchanged.
        if( value == null || value.length() ==0
            || value.equalsIgnoreCase( "false" ) )
          binder.putLocal(name.toString(), "0");
        else if( value.equalsIgnoreCase( "true" ) )
          binder.putLocal(name.toString(), "1");
      }
      if ( m_requiresIndex >= 0 && value != null && value.equals("1") )
      {
        String requires = getStringValue(m_requiresIndex);
        if( requires.length() > 0 )
        {
          addRequiredByDependencies(requires);
        }
      }

    } // for row loop
    super.validate(binder, workspace, cxt);
  }

  /**
   * a field is required if explicitly declared or
   * required by others as dependency.
   *
   * Note: Dependency does NOT set "dRequires" field.
   */
  public boolean getIsRequired()
  {
    // Reads the current row, so the cursor must be on the field in question; dependency entries
    // are checked before the declared flag.
    String name = getStringValue(m_nameIndex);
    // check in the dependencies.
    if ( m_requiredByDependencies.get( name ) != null )
    {
      return true;
    }
    return StringUtils.convertToBool( getStringValue( m_isRequiredIndex ), false);
  }

	// Falls back to the parent lookup only when the option list can't be resolved here.
@Override
public boolean isValueInOptionListEx(String optionListKey,
			String value, String[] foundVal) throws ServiceException
	{
    	 try
    	 {
    		boolean found = false;
    		if ( optionListKey.startsWith("view://"))
			{
				found = true;
			}
    		else
    		{
		    	DataResultSet drset = SharedObjects.getTable(optionListKey);
		    	if ( drset == null )
		        {
					// m_binder is set by validate, so this fallback relies on validate having run
					// first.
					drset = (DataResultSet)m_binder.getResultSet( optionListKey );
		        }

		        if ( drset == null )
		        {
					String msg = LocaleUtils.encodeMessage("apNoOptionListDefined", null, optionListKey);
					throw new ServiceException(msg);
		        }
		        else
		        {
					// Only column 0 is matched; on a hit foundVal receives the value as passed in,
					// not the stored cell.
					Vector row = drset.findRow(0, value);
					if ( row != null )
					{
						 found = true;
		        	     if ( foundVal != null && foundVal.length > 0 )
		        	     {
		        	    	foundVal[0] = value;
		        	     }
					}
					else
					{
						 found = false;
					}
		        }
    		} // optionlist - non view://*  prefix handling

        	return found;
    	}
        catch (ServiceException e)
        {
              // A missing option list raises the ServiceException above, which is caught here so
              // the parent class does the lookup instead.
              return (super.isValueInOptionListEx(optionListKey, value, foundVal));
        }
	}

	public void addRequiredByDependencies( String strArr )
	{
		if ( strArr == null )
    {
    	return;
    }

    Vector resultV = StringUtils.parseArrayEx( strArr, ',', '^', true);
		String[] result = StringUtils.convertListToArray( resultV );

    for( int i=0; i<result.length; ++i )
    {
      // Single quotes become spaces and the result is trimmed, so "'xA','xB'" yields xA and xB; an
      // entry that was only quotes is dropped below.
      if ( result[i].indexOf("'") >= 0 )
      {
      	result[i] =
          result[i].replace( '\'', ' ' ).trim();
      }
      if ( result[i].length() > 0 )
      {
        m_requiredByDependencies.put( result[i], "1" );
      }
    }
	}

  /**
   * Returns a fixed release-info string and ignores its argument.
   */
  public static Object idcVersionInfo(Object arg) { return "releaseInfo=dev,releaseRevision=$Rev$"; }
}
