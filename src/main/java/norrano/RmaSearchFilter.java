package norrano;

import zendatra.common.DynamicHtml;
import zendatra.common.DynamicHtmlMerger;
import zendatra.common.ExecutionContext;
import zendatra.common.IdcStringBuilder;
import zendatra.common.LocaleUtils;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.indexer.IndexerConfig;
import zendatra.server.DataUtils;
import zendatra.server.PageMerger;
import zendatra.server.SearchIndexerUtils;
import zendatra.server.SearchLoader;
import zendatra.server.Service;
import zendatra.server.script.ScriptExtensionUtils;
import zendatra.shared.CommonSearchConfig;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;
import zendatra.shared.UserData;

import java.util.Vector;

/**
 * This class is used for Records Management integration with Search.
 *
 * <p>Filter implementation, prepare query, validate screening values,
 * perform post-fixups, and validate query.
 */
public class RmaSearchFilter implements FilterImplementor
{
  protected CommonSearchConfig m_searchConfig = null;
  /** A flag to indicate whether a Verity search is a zone search or not. */
  protected boolean m_isVerityZoneSearch = false;
  /** A flag to indicate that the search is a screening, i.e. a record search. */
  protected boolean m_isScreening = false;
  /** A vector of fields that are stored in hex format in a Verity zone. */
  protected Vector m_hexEncodedZoneFields = new Vector();

  public RmaSearchFilter()
  {
  }

  /**
   * Implementation method for FilterImplementor for RMA functionality.
   *
   * <p>Based on the filter location parameter passed into the method, performs
   * different filters.</p>
   *
   * @param ws Workspace to perform search and/or other queries on
   * @param binder Object that holds information to be queried
   * @param cxt This is actually a Service object
   * @throws DataException
   * @throws ServiceException
   */
  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    if (cxt == null || !(cxt instanceof Service))
    {
      return 0;
    }

    if (binder == null)
    {
      return 0;
    }

    /* Get the search configuration object. */
    m_searchConfig = (CommonSearchConfig)SharedObjects.getObject("globalObjects","CommonSearchConfig");
    String param = null;

    Object paramObj = cxt.getCachedObject("filterParameter");
    if (paramObj == null || !(paramObj instanceof String))
    {
      return 0;
    }

    /* Available filter functions in this instance of the IFilterImplementor. */
    param = (String)paramObj;
    if (param.equals("prepareQuery"))
    {
      return prepareQuery(ws, binder, cxt);
    }

    if (param.equals("prepareQueryText"))
    {
      /* No work currently in prepareQueryText(). */
    }

    if (param.equals("postFixUpAndValidateQuery"))
    {
      return postFixUpAndValidateQuery(ws, binder, cxt);
    }

    if (param.equals("SNTDocumentWhereClauseFilter"))
    {
      /* No work currently for this filter. */
    }
    return 0;
  }

  /**
   * Marks the binder as a screening query when screening is active.
   *
   * @param ws workspace
   * @param binder DataBinder to be used to set the "isScreening" field
   * @param cxt object holding service information
   */
  protected int prepareQuery(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    /* Check if this is screening. */
    if (m_isScreening)
    {
      binder.putLocal("isScreening", "1");
    }
    return 0;
  }

  /**
   * Prepare query text, and utilizes {@link #prepareDatabseQueryText(String,
   * DataBinder, Service, Workspace)} method.
   *
   * @param ws workspace
   * @param binder DataBinder to be used to prepare QueryText
   * @param cxt object holding service information
   * @throws ServiceException
   * @throws DataException
   */
  protected int prepareScreeningQueryText(Workspace ws, DataBinder binder,
      ExecutionContext cxt) throws ServiceException, DataException
  {
    validateScreeningValues(binder);

    /* Search engine is database. */
    String dataSource = binder.getLocal("dataSource");

    Service s = (Service)cxt;
    if (ws == null)
    {
      ws = s.getWorkspace();
    }
    prepareDatabseQueryText(dataSource, binder, s, ws);

    return 0;
  }

  /**
   * Validate potential malicious strings in user entered fields.
   *
   * <p> A SELECT string is acceptable if it is within a quoted value.</p>
   *
   * @param binder DataBinder to be validated
   * @throws ServiceException
   */
  public void validateScreeningValues(DataBinder binder)
      throws ServiceException
  {
    String valuesToCheck =
        "DispositionQuery,CategoryQuery,FolderQuery,dDispAction,dDispActionBy,isFrozen,dVitalReviewBy,checkParentReviewDate";
    String[] valuesToCheckList = valuesToCheck.split(",");
    int j;

    // Validation is only applied when a native (non "Universal") query format
    // is defined and allowed by the environment.
    String queryFormat = SearchIndexerUtils.getSearchQueryFormat(binder, null);
    for (j = 0 ; j < valuesToCheckList.length; j++)
    {
      String value = binder.getAllowMissing(valuesToCheckList[j]);
      if ((value == null ||
          (queryFormat != null &&
           SharedObjects.getEnvValueAsBoolean("AllowNativeQueryFormat", false) &&
           !queryFormat.equalsIgnoreCase("Universal")))
          && value != null && value.toLowerCase().indexOf("select") != -1)
      {
        String lquery = value.toLowerCase();
        int pos, lastPos = 0, i;
        int nOpenQuotes = 0;
        for (pos = lquery.indexOf("select", lastPos); pos >= 0;
             pos = lquery.indexOf("select", lastPos))
        {
          for (i = lastPos; i < pos; i++)
          {
            if (lquery.charAt(i) == '\'')
            {
              ++nOpenQuotes;
            }
          }
          if ((nOpenQuotes % 2) == 0)
          {
            /* A SELECT outside of a quoted value is rejected. */
            String errorMsg = LocaleUtils.encodeMessage(
                "csQueryInvalidWords", null, value);
            throw new ServiceException(null, errorMsg, new Object[0]);
          }
          lastPos = pos + 6;
        }
      }
    }
  }

  /**
   * Generate the db type queries for screening (eq.
   * QueryText or QueryCollection).
   *
   * @param dataSource the searchsource/query source as specified by the user
   * @param binder contains all variables passed in from browser
   * @param s the executing service
   * @param ws the active workspace
   * @throws ServiceException
   * @throws DataException
   */
  protected void prepareDatabseQueryText(String dataSource, DataBinder binder,
      Service s, Workspace ws) throws ServiceException, DataException
  {
    try
    {
      PageMerger pageMerger = s.getPageMerger();
      String[][] sqlInfo = DataUtils.lookupSQL(dataSource);
      String sql = sqlInfo[0][0];
      String queryText = pageMerger.evaluateScript(sql);
      binder.putLocal("QueryText", queryText);

      dataSource = "RecordQuerySelection";
      sqlInfo = DataUtils.lookupSQL(dataSource);
      sql = sqlInfo[0][0];
      String queryCollection = pageMerger.evaluateScript(sql);
      binder.putLocal("QueryCollection", queryCollection);
    }
    catch (Exception e)
    {
      String msg = LocaleUtils.encodeMessage("csDataSourceScriptError", null,
          dataSource);
      throw new ServiceException(msg, e);
    }
  }

  /**
   * Perform post search fix ups such as include children, encode zone fields,
   * update search engine information, validate queryText, include children
   * query, and category and folder query.
   *
   * @param ws workspace
   * @param binder DataBinder to be used to prepare QueryText
   * @param cxt object holding service information
   * @throws DataException
   * @throws ServiceException
   */
  protected int postFixUpAndValidateQuery(Workspace ws, DataBinder binder,
      ExecutionContext cxt) throws ServiceException, DataException
  {
    Service s = (Service)cxt;

    /* Use isScreening flag to determine whether to use Screening query text. */
    m_isScreening = StringUtils.convertToBool(binder.getLocal("isScreening"), false);
    if (m_isScreening)
    {
      return prepareScreeningQueryText(ws, binder, cxt);
    }
    boolean includeChildFolders = StringUtils.convertToBool(binder.getLocal("includeChildFolders"), false);
    boolean isRecordUser = checkIsRecordUser(s.getUserData());

    /* Get category and folder. */
    String xCategoryID = binder.getLocal("listingCategoryID");
    String xFolderID = binder.getLocal("listingFolderID");
    String fName = "xFolderID";

    /* If record user, full text search needed as normal. */
    if (!includeChildFolders && isRecordUser && 
        (xCategoryID == null || xCategoryID.length() == 0) && 
        (xFolderID == null || xFolderID.length() == 0))
    {
      return 0;
    }

    /* Fields in Verity Zones are encoded before search. */
    String zoneFields = SharedObjects.getEnvironmentValue("RmaHexEncodedZoneFields");
    if (zoneFields != null && zoneFields.length() > 0)
    {
      Vector tempVector = StringUtils.parseArray(zoneFields, ',', '^');
      for (int i=0; i < tempVector.size(); i++)
      {
        String tempStr = (String)tempVector.elementAt(i);
        if (tempStr != null && tempStr.length() > 0)
        {
          m_hexEncodedZoneFields.addElement(tempStr);
        }
      }
    }

    /* Record the search engine name if it is not set yet. */
    String sName = SearchIndexerUtils.getSearchEngineName(cxt);
    String curSearchEngineName = binder.getLocal("SearchEngineName");
    if ((curSearchEngineName == null || curSearchEngineName.length() == 0) && 
        sName != null && sName.length() > 0)
    {
      binder.putLocal("SearchEngineName", sName);
    }

    /* Check supports zone search if the search engine is Verity. */
    String orgSearchEngineName = sName;
    if ((sName != null) && sName.startsWith("VERITY"))
    {
      IndexerConfig cfg = SearchIndexerUtils.getIndexerConfig(null, "update");
      Boolean isSupportZoneSearch = cfg.getBoolean(sName, "IsSupportZoneSearch", false);
      if (isSupportZoneSearch.booleanValue())
      {
        m_isVerityZoneSearch = true;
      }
    }

    /* Get the query text. */
    String queryText = binder.getLocal("QueryText");
    IdcStringBuilder fQuery = new IdcStringBuilder();
    StringBuffer tempArr = null;

    /* Hold information about the query. */
    StringBuffer includeChildQuery = new StringBuffer();

    /* If Include Children Folders option is checked. */
    if (includeChildFolders)
    {
      /* Working on the recursive query for the option. */
      String rsetName = "children";

      String type = binder.getLocal("type");
      String id = binder.getLocal("listingPathID");
      String operator = binder.getLocal("listingPathIDOp");
      String opConj = binder.getLocal("listingOpConj");

      /*
       * type: category or folder; id: category or folder id
       * Nothing to do without a type or an id.
       */
      if (type == null || type.length() == 0 || id == null
          || (id.length() == 0 && queryText == null))
      {
        return 0;
      }

      if (queryText == null)
      {
        queryText = "";
      }

      /* Get parameters and information for the option. */
      includeChildQuery.append("&includeChildFolders=1");
      if (type != null && type.length() > 0)
      {
        includeChildQuery.append("&listingPathType=" +
            StringUtils.encodeXmlEscapeSequence(type));
      }
      if (id != null && id.length() > 0)
      {
        includeChildQuery.append("&listingPathID=" +
            StringUtils.encodeXmlEscapeSequence(id));
      }
      if (operator != null && operator.length() > 0)
      {
        includeChildQuery.append("&listingPathIDOp=" +
            StringUtils.encodeXmlEscapeSequence(operator));
      }
      if (opConj != null && opConj.length() > 0)
      {
        includeChildQuery.append("&listingOpConj=" +
            StringUtils.encodeXmlEscapeSequence(opConj));
      }

      /* xCategoryID or xFolderID. */
      String queryFieldName = "xCategoryID";
      if (type.equalsIgnoreCase("folder"))
      {
        queryFieldName = "xFolderID";
      }

      /* Default operation is EQUALS. */
      if (operator == null || operator.length() == 0)
      {
        operator = "equals";
      }

      /*
       * Go for database query if the operator is other than EQUALS or HASASWORD.
       */
      DataResultSet allIds = null;
      if (operator != null && !operator.equals("equals") &&
          !operator.equals("hasAsWord"))
      {
        String query = null;
        if (type.equals("category"))
        {
          query = "SELECT dCategoryID FROM Categories WHERE " +
              m_searchConfig.parseElement(operator, "DATABASE", "dCategoryID", id);
        }
        else
        {
          query = "SELECT dFolderID From Folders WHERE " +
              m_searchConfig.parseElement(operator, "DATABASE", "dFolderID", id);
        }
        if (ws == null)
        {
          ws = s.getWorkspace();
        }
        ResultSet idList = ws.createResultSetSQL(query);
        if (idList != null && !idList.isEmpty())
        {
          allIds = new DataResultSet();
          allIds.copy(idList);
        }
      }

      DataResultSet rset = null;
      NorraNoHandler rmHandler =
          (NorraNoHandler)s.getHandler("norrano.NorraNoHandler");
      if (allIds == null)
      {
        /* Non-database query according to the operator. */
        rset =  (DataResultSet)rmHandler.rmaGetRecursiveFolderChildren(id, type, rsetName);
      }
      else
      {
        rset = new DataResultSet(new String[] {"dFolderID"});
        String fieldName = "dFolderID";
        if (type.equals("category"))
        {
          fieldName = "dCategoryID";
        }
        allIds.first();
        while (allIds.isRowPresent())
        {
          String tempId = ResultSetUtils.getValue(allIds, fieldName);
          ResultSet tempRset =
              rmHandler.rmaGetRecursiveFolderChildren(tempId, type, rsetName);
          if (tempRset == null || (tempRset.isEmpty()))
          {
            /* No row. */
          }
          else
          {
            rset.merge("dFolderID", tempRset, false);
          }
          allIds.next();
        }
      }

      if (!type.equals("category"))
      {
        if (rset == null || rset.isEmpty())
        {
          /* this part is just for performance */
          return 0;
        }
      }

      /* Validation of the number of children. */
      int numRows = rset.getNumRows();
      int maxAllowed =
          SharedObjects.getEnvironmentInt("RmaIncludeChildRecordFoldersMaxNum", 100);
      if (numRows > maxAllowed)
      {
        String errorString = "csRmaExceededMaxAllowedChildFoldersForVerity";
        if (sName.startsWith("DATABASE"))
        {
          errorString = "csRmaExceededMaxAllowedChildFoldersForDB";
        }
        String msg = LocaleUtils.encodeMessage(errorString, null, 
            Integer.valueOf(maxAllowed), "RmaIncludeChildRecordFoldersMaxNum");
        throw new ServiceException(msg);
      }

      /* Create an OR query for the children information. */
      rset.first();
      while (rset.isRowPresent())
      {
        boolean addOr = true;
        int curRow = rset.getCurrentRow();
        String fVal = ResultSetUtils.getValue(rset, "dFolderID");
        if (curRow >= (numRows - 1))
        {
          addOr = false;
        }
        /* If backed by the database, we need to use fully qualified field names. */
        if (sName.startsWith("DATABASE"))
        {
          fName = "RecordsFoldersMap.dFolderID";
        }
        /* Append this child to the folder query. */
        expandSubQuery(sName, fName, fVal, fQuery, addOr);
        rset.next();
      }
      if (queryText.length() > 0)
      {
        String originalQueryText = queryText;
        /* If no op conj is found, use AND. */
        if (opConj == null)
        {
          opConj = "AND";
        }

        /* Expand the query once the query is merged. */
        StringBuffer tempQBArr = new StringBuffer(queryText);
        tempQBArr.append(' ');
        tempQBArr.append(m_searchConfig.parseElement(opConj, sName, null, null));
        tempQBArr.append(' ');
        /* Clause for the selected folder or category. */
        tempQBArr.append('(');
        tempQBArr.append(m_searchConfig.parseElement(operator, sName, queryFieldName, id));
        tempQBArr.append(')');
        tempQBArr.append(' ');
        queryText = tempQBArr.toString();

        /* Update the query text that we expanded previously. */
        binder.putLocal("QueryText", queryText);
        binder.putLocal("OriginalQueryText", originalQueryText);
      }
      /* Store folder query into binder. */
      if (sName.startsWith("DATABASE"))
      {
        if (fQuery.length() > 0)
        {
          binder.putLocal("FolderQuery", fQuery.toString());
        }
        rmHandler.checkRecordsFoldersMap();
        prepareDatabseQueryText("RecordList", binder, s, ws);
      }
      else
      {
        /* Clause to look up in the query text. */
        String lookUpString = m_searchConfig.parseElement(operator, sName,
            queryFieldName, id).toString();
        /* Put together query text and fQuery. */
        tempArr = expandQuery(sName, fName, fQuery, queryText, id, lookUpString);
      }
    }

    /* Category OR folder filtering. */
    if (!includeChildFolders && ((xCategoryID != null && xCategoryID.length() > 0)
        || (xFolderID != null && xFolderID.length() > 0)))
    {
      /* This filter is only actived if there is a category or folder ID. */
      boolean isAddOr = true;

      /* Get category information. */
      String catOp = binder.getLocal("listingCategoryOp");
      String catOpConj = binder.getLocal("listingCategoryOpConj");
      if (catOpConj == null)
      {
        catOpConj = "AND";
      }

      /* Get folder information. */
      String foldOp = binder.getLocal("listingFolderOp");
      String foldOpConj = binder.getLocal("listingFolderOpConj");
      if (foldOpConj == null)
      {
        foldOpConj = "AND";
      }

      if (queryText == null)
      {
        queryText = "";
      }

      /* No addOr is needed if there is no queryText as this is the only end result. */
      if (queryText.length() == 0)
      {
        isAddOr = false;
      }

      /* Record the listing parameters. */
      includeChildQuery.append("&includeChildFolders=0");
      if (xCategoryID != null && xCategoryID.length() > 0)
      {
        includeChildQuery.append("&listingCategoryID=" +
            StringUtils.encodeXmlEscapeSequence(xCategoryID));
      }
      if (catOp != null && catOp.length() > 0)
      {
        includeChildQuery.append("&listingCategoryOp=" +
            StringUtils.encodeXmlEscapeSequence(catOp));
      }
      if (catOpConj != null && catOpConj.length() > 0)
      {
        includeChildQuery.append("&listingCategoryOpConj=" +
            StringUtils.encodeXmlEscapeSequence(catOpConj));
      }
      if (xFolderID != null && xFolderID.length() > 0)
      {
        includeChildQuery.append("&listingFolderID=" +
            StringUtils.encodeXmlEscapeSequence(xFolderID));
      }
      if (foldOp != null && foldOp.length() > 0)
      {
        includeChildQuery.append("&listingFolderOp=" +
            StringUtils.encodeXmlEscapeSequence(foldOp));
      }
      if (foldOpConj != null && foldOpConj.length() > 0)
      {
        includeChildQuery.append("&listingFolderOpConj=" +
            StringUtils.encodeXmlEscapeSequence(foldOpConj));
      }

      /* Category and folder expanded query text. */
      StringBuffer extraQueryText = new StringBuffer(queryText);
      if (xCategoryID != null && xCategoryID.length() > 0 && 
          catOp != null && catOp.length() > 0)
      {
        if (isAddOr)
        {
          /* Add interval AND or OR. */
          extraQueryText.append(' ');
          extraQueryText.append(m_searchConfig.parseElement(catOpConj, sName, null, null));
          extraQueryText.append(' ');
        }
        /* Add in the new information. */
        extraQueryText.append(' ');
        extraQueryText.append('(');
        extraQueryText.append(m_searchConfig.parseElement(catOp, sName, "xCategoryID", xCategoryID));
        extraQueryText.append(')');
        extraQueryText.append(' ');
        isAddOr = true;
      }

      if (xFolderID != null && xFolderID.length() > 0 &&
          foldOp != null && foldOp.length() > 0)
      {
        if (isAddOr)
        {
          extraQueryText.append(' ');
          extraQueryText.append(m_searchConfig.parseElement(foldOpConj, sName, null, null));
          extraQueryText.append(' ');
        }
        /* Add in the new information. */
        extraQueryText.append(' ');
        extraQueryText.append('(');
        extraQueryText.append(m_searchConfig.parseElement(foldOp, sName, "xFolderID", xFolderID));
        extraQueryText.append(')');
        extraQueryText.append(' ');
      }

      queryText = extraQueryText.toString();
      try
      {
        DynamicHtmlMerger dhtml = ScriptExtensionUtils.getDynamicHtmlMerger(cxt);
        queryText = dhtml.evaluateScript(queryText);
      }
      catch (Exception e)
      {
        throw new ServiceException(LocaleUtils.encodeMessage("csSearchUnableToPrepareQueryText", null), e);
      }
      binder.putLocal("QueryText", queryText);
    }

    /* Take current includeChildFolders information into a query. */
    if (includeChildQuery.length() > 0)
    {
      binder.putLocal("includeChildQuery", includeChildQuery.toString());
    }

    /* Use the expanded child folder query when one was built. */
    if ((includeChildFolders && !sName.startsWith("DATABASE")) || !isRecordUser)
    {
      if (tempArr != null && tempArr.length() > 0)
      {
        queryText = tempArr.toString();
        binder.putLocal("QueryText", queryText);
      }
    }

    return 0;
  }

  /**
   * Checks if the user has the right to read records.
   *
   * @param userData the user.
   */
  protected boolean checkIsRecordUser(UserData userData)
  {
    try
    {
      return RmaAccessSecurityHandler.hasRmaRightsEx(userData, "record.read");
    }
    catch (Exception e)
    {
      /* Do nothing, keep returning false. */
    }
    return false;
  }

  /**
   * Append the fVal to the query.
   */
  protected void expandSubQuery(String sName, String fName, String fVal,
      IdcStringBuilder fQuery, boolean addOr) throws DataException
  {
    if (fVal != null && fVal.length() > 0)
    {
      if (m_isVerityZoneSearch)
      {
        try
        {
          fQuery.append(" [0.01] \"");
          if (fName.equals("xFolderID") && m_hexEncodedZoneFields.contains("xFolderID"))
          {
            fQuery.append('z');
            /* Prefix a space before hex encoding the value. */
            SearchLoader.encodeToHexString(" " + fVal, fQuery);
          }
          else
          {
            fQuery.append(fVal);
          }
          fQuery.append('\"');
        }
        catch (Exception e)
        {
          throw new DataException(e.getMessage());
        }
      }
      else
      {
        if (sName.startsWith("DATABASE"))
        {
          /* Change fQuery to be a long list of ORs: use equals, not hasAsWord */
          fQuery.append(m_searchConfig.parseElement("equals", sName, fName, fVal));
        }
        else
        {
          fQuery.append(m_searchConfig.parseElement("hasAsSubstring", sName, fName, fVal));
        }
      }
      if (addOr)
      {
        if (m_isVerityZoneSearch)
        {
          fQuery.append(',');
        }
        else
        {
          fQuery.append(' ');
          fQuery.append(m_searchConfig.parseElement("OR", sName, null, null));
          fQuery.append(' ');
        }
      }
    }
  }

  /**
   * Put together query text and fQuery.
   */
  protected StringBuffer expandQuery(String sName, String fName,
      IdcStringBuilder fQuery, String queryText, String id,
      String lookUpString) throws DataException
  {
    StringBuffer tempArr = null;
    if (fQuery.length() > 0)
    {
      /* Position just after the looked up clause in the query text. */
      int index = 0;
      if (queryText.length() > 0)
      {
        String tempQuery = queryText;
        if (id != null && id.length() > 0)
        {
          /* Look for the clause of the selected folder or category. */
          index = queryText.indexOf(lookUpString);
          if (index > 0)
          {
            index += lookUpString.length();
            if (queryText.charAt(index) == '%')
            {
              ++index;
            }
            char ch = queryText.charAt(index);
            /* If the id is quoted. */
            if (ch == '`' || ch == '\'' || ch == '\"')
            {
              ++index;
            }
            tempQuery = queryText.substring(0, index);
          }
        }

        tempArr = new StringBuffer(tempQuery);
        /* OR the children to the query text. */
        tempArr.append(' ');
        tempArr.append(m_searchConfig.parseElement("or", sName, null, null));
        tempArr.append(' ');
      }
      else
      {
        tempArr = new StringBuffer();
      }

      /*
       * Append the children query.
       */
      tempArr.append('(');
      if (m_isVerityZoneSearch)
      {
        fQuery.insert(0, '(');
        fQuery.append(')');
        if (fName.equals("xFolderID") && m_hexEncodedZoneFields.contains("xFolderID"))
        {
          tempArr.append(m_searchConfig.parseElement("zoneWordsListEquals", sName, "zxFolderID", fQuery.toString()));
        }
        else
        {
          tempArr.append(m_searchConfig.parseElement("equals", sName, fName, fQuery.toString()));
        }
      }
      else
      {
        tempArr.append(fQuery);
      }
      tempArr.append(')');
      if (index > 0)
      {
        tempArr.append(queryText.substring(index).trim());
      }
    }
    else
    {
      tempArr = new StringBuffer(queryText);
    }

    return tempArr;
  }

  /**
   * Get query fragment for each field and combine to form the 
   * whereClause.
   *
   * @param name dynamic HTML page to be merged
   * @param binder to find all user entered values
   * @param sName name of search engine
   */
  public void constructQueryFrag(String name, DataBinder binder, String sName)
      throws DataException
  {
    DynamicHtml dhtml = null;
    if (name.equals("WhereClause") || binder.getLocal(name) == null)
    {
      dhtml = m_searchConfig.getPage(name, sName);
      if (dhtml == null)
      {
        return;
      }
      PageMerger pm = new PageMerger(binder, null);
      try
      {
        String result = pm.executeDynamicHtml(dhtml);
        if (result != null)
        {
          binder.putLocal(name, result);
        }
      }
      catch (Exception e)
      {
        throw new DataException(e.getMessage());
      }
    }
  }

  public static Object idcVersionInfo(Object argument)
  {
    return "releaseInfo=dev,releaseRevision=$Rev$";
  }
}
