/*
 * Rewrites the request's sort parameters in the service binder before a search runs, and only when
 * the Components table lists RmaPersonalization. For database engines, tweakSortSpec turns a
 * space-separated SortSpec of field and direction pairs into an ORDER BY clause, or else qualifies
 * SortField. appendTableName adds table prefixes to a fixed set of fields, and isSortColumnName
 * checks each field before it enters the clause.
 */
package norrano;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.ServiceHandler;
import zendatra.shared.SharedObjects;

import java.util.Vector;

/**
 * Service handler that adjusts search sort parameters.
 */
public class MultiSortHandler extends ServiceHandler
{
  public MultiSortHandler()
  {
  }

  /**
   * Utility function to analyze the sort spec and change
   * any references to a table column.
   * @throws ServiceException
   */
  public void tweakSortSpec() throws DataException, ServiceException
  {
	try
	{
	    // If the component lookup throws, the exception is only dumped and the sort tweaks still
	    // run; a null result returns with the binder untouched.
	    DataResultSet enabledComponents = SharedObjects.getTable("Components");
   	    String name = ResultSetUtils.findValue(enabledComponents, "name", "RmaPersonalization", "name");
	    if( name == null )
	    {
		  return;
	    }
	}
	catch (DataException e)
	{
	  SystemUtils.dumpException(null, e);
	}

    String order = m_binder.getLocal("SortOrder");
    String field = m_binder.getLocal("SortField");
    String sortSpec = m_binder.getLocal("SortSpec");
    String sName = SearchIndexerUtils.getSearchEngineName(m_service);
      
    // Qualify sort fields with their table names for the database engine.
    if (sName.startsWith("DATABASE"))
    {
      if( sortSpec != null && sortSpec.length()>0 &&
          !sortSpec.startsWith("ORDER"))
      {
	String tempField = "";
	int size=0;
 	StringBuffer tempSortSpec =new StringBuffer();
	String tempOrder;
	// A SortSpec that already starts with ORDER is left alone; anything else is split on spaces
	// into alternating field and direction tokens.
	Vector tempList = StringUtils.parseArray(sortSpec.trim(),' ','^');
	if (tempList!= null) {
	  size = tempList.size();
	  // An odd token count means some field has no direction, so the spec is rejected.
	  if ((size %2) != 0)
	    throw new ServiceException("wwInvalidSortSpec");
	  for(int i=0;i<size;i++)
	  {
            tempField= (String)tempList.elementAt(i);
	    tempField = appendTableName(tempField);
	    // Skips ahead to the direction token of the current pair.
	    i++;
	    tempOrder = (String)tempList.elementAt(i);
	    // Rejects fields with characters other than letters, digits, '_' or '.' and directions
	    // other than ASC or DESC, ignoring case.
	    if (!isSortColumnName(tempField) ||
	        !(tempOrder.equalsIgnoreCase("ASC") || tempOrder.equalsIgnoreCase("DESC")))
	      throw new ServiceException("wwInvalidSortSpec");
	    if (tempSortSpec.length()==0)
	       tempSortSpec.append(tempField + " " + tempOrder);
	    else
	       tempSortSpec.append("," + tempField + " " + tempOrder);
	  }
	  // For example, "dDocName ASC xTitle DESC" becomes "ORDER BY Revisions.dDocName ASC,xTitle
	  // DESC" on a non-full-text engine.
	  m_binder.putLocal("SortSpec","ORDER BY " + tempSortSpec.toString());
	}
      }
      else
      {
         if (field != null )
	 {
   	   if (field.length()>0)
   	   {
	     field = appendTableName(field);
	     m_binder.putLocal("SortField", field);
	 
	   }
         }
      }
    }

    if (order != null)
    {
      // A SortOrder of "-1" counts as no order, so it is blanked in the binder and nulled locally.
      if (order.equals("-1"))
      {
        order = null;
        m_binder.putLocal("SortOrder", "");
      }
    }

    // With no spec and no order, the field alone, qualified if the database branch changed it,
    // becomes the SortSpec.
    if ((sortSpec == null || sortSpec.length() == 0) && 
        (order == null || order.length() == 0))
    {
      if (field != null)
      {
        m_binder.putLocal("SortSpec", field);
      }
    }
  }

  /**
   * Utility function to append table name with sortfield when the results
   * are ordered.
   */
  protected String appendTableName(String field)
  {
    String indA="Revisions.";
    String indB="DocMeta.";
    // full-text engines take unqualified field names
    String sName = SearchIndexerUtils.getSearchEngineName(m_service);
    // Engine names ending in FULLTEXT get unqualified field names, so both prefixes become empty.
    if (sName.endsWith("FULLTEXT"))
    {
      indA="";
      indB=indA;
    }
    String tempStr = field;
    String[][] TABLE_MAP =
    {
      { "dDocName", indA },
      { "dDocAuthor", indA },
      { "dSecurityGroup", indA },
      { "dDocAccount", indA },
      { "xClbraUserList", indB },
      { "xClbraAliasList", indB }
    };
    if (tempStr != null)
    {
      for (int i = 0; i < TABLE_MAP.length; ++i)
      {
        // Only the six mapped names get a prefix; other names and null are returned unchanged.
        if (tempStr.equals(TABLE_MAP[i][0]))
        {
          tempStr = TABLE_MAP[i][1] + tempStr;
          break;
        }
      }
    }
    return tempStr;
  }

  /**
   * Checks that a sort field is a plain, optionally table qualified,
   * column name.
   */
  private static boolean isSortColumnName(String name)
  {
    if (name == null || name.length() == 0)
    {
      return false;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char ch = name.charAt(i);
      if (!Character.isLetterOrDigit(ch) && ch != '_' && ch != '.')
      {
        return false;
      }
    }
    return true;
  }

  // standard version function
  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }

}
