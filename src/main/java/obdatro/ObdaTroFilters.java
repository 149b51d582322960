/*
 * Keeps a DocTags table of (dDocName, tagName, tagValue) rows in step with comma-separated
 * metadata fields, and adds tag data to service responses. doFilter branches on the cached
 * "filterParameter" string. On a new-revision checkin it only inserts missing rows. On a metadata
 * update it also deletes rows whose values were dropped. At the end of listed DocService requests
 * it hands DOC_INFO or DisplayFieldInfo to SeiDBSearchConfigCompanion for merging. Tag fields are
 * the first column of the shared DocTagDefList table, loaded into the static m_validTagFields the
 * first time either builder runs; each builder returns SQL strings that updateTableDocTag executes
 * one by one.
 */
package obdatro;

import zendatra.common.ExecutionContext;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.common.SystemUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.DocService;
import zendatra.server.PageRequestService;
import zendatra.shared.FilterImplementor;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class ObdaTroFilters implements FilterImplementor
{
  /**
   * Shared by all instances and filled only when still null, so it is loaded once per class load
   * and is not rebuilt when DocTagDefList changes afterwards.
   */
  private static volatile Set     m_validTagFields = null;

  public int doFilter(Workspace ws, DataBinder binder, ExecutionContext cxt)
      throws DataException, ServiceException
  {
    // A missing or non-String parameter leaves the request untouched.
    Object paramObj = cxt.getCachedObject("filterParameter");
    if (paramObj == null || !(paramObj instanceof String))
    {
      return CONTINUE;
    }
    String param = (String)paramObj;

    if (param.equals("createDocData"))
    {
      // Only new revisions are handled here
      String revAction = (String)cxt.getCachedObject("attributes:revAction");
      if (revAction == null || !revAction.equals("newRev"))
        return CONTINUE;
      return doUpdateDocTagsForNewCheckin(ws, binder, cxt);
    }
    else if (param.equals("validateStandard") && isUpdate(binder))
    {
      // Only requests whose isUpdate local value is exactly 1 take the path that can both insert
      // and delete DocTags rows.
      return doUpdateDocTagsForUpdate(ws, binder, cxt);
    }
    else if (param.equals("postFixUpAndValidateQuery"))
    {
      SeiDBSearchConfigCompanion.postFixUpAndValidateQuery(binder, cxt);
    }
    else if (param.equals("onEndServiceRequestActions") && cxt != null && cxt instanceof DocService)
    {
      /*
       * Merge the DocTags table data into the response of the services listed in
       * docTagsFieldsNeesdedSet, and add the "DocTagDefList" result set to the
       * response of the *_FORM services.
       */
      if (isDocTagsFieldsNeeded((DocService)cxt))
      {
        // The service name picks which result set receives the tag columns: GET_DISPLAY_FIELDS
        // works on DisplayFieldInfo, the other services in docTagsFieldsNeesdedSet work on
        // DOC_INFO.
        String svcName = ((DocService)cxt).getServiceData().m_name;
        if (svcName.equalsIgnoreCase("GET_DISPLAY_FIELDS"))
        {
          DataResultSet rsDisplayFieldInfo = (DataResultSet)binder
          .getResultSet("DisplayFieldInfo");
          SeiDBSearchConfigCompanion.mergeDocTagFieldsForDisplayFields(ws,
              rsDisplayFieldInfo);
        }
        else
        {
          DataResultSet rsDocInfo = (DataResultSet)binder.getResultSet("DOC_INFO");
          if (rsDocInfo == null)
          {
            // Falls back to DOC_INFO_SIMILAR when DOC_INFO is absent; if both are missing, a null
            // result set is passed on to mergeDocTagFields.
            rsDocInfo = (DataResultSet)binder.getResultSet("DOC_INFO_SIMILAR");
          }
          SeiDBSearchConfigCompanion.mergeDocTagFields(ws, rsDocInfo);
          // removeLocal runs only on this DOC_INFO path, after the merge, and not for
          // GET_DISPLAY_FIELDS.
          SeiDBSearchConfigCompanion.removeLocal(binder);
        }
      }
      // Set the Doc Tag Deffinition list of the binder
      String svcName = ((DocService)cxt).getServiceData().m_name;
      // This check sits outside the docTagsFieldsNeesdedSet test, so any DocService whose name
      // ends in _FORM gets DocTagDefList even if it is not in the set.
      if (svcName.endsWith("_FORM"))
      {
        binder.addResultSetDirect("DocTagDefList", SharedObjects
            .getTable("DocTagDefList"));
      }
    }
    else if (param.equals("onEndServiceRequestActions") && cxt != null 
	    && cxt instanceof PageRequestService)
    {
        // Set the Doc Tag Deffinition list of the binder
        binder.addResultSetDirect("DocTagDefList", SharedObjects
            .getTable("DocTagDefList"));
    }
    else if (param.equals("prepareQueryText"))
    {
      // Query text changes are left entirely to SeiDBSearchConfigCompanion.
      SeiDBSearchConfigCompanion.fixQueryText(binder, cxt);
    }
    // Every branch ends in CONTINUE, so this filter never stops the filter chain itself; only
    // thrown exceptions do.
    return CONTINUE;
  }

  /**********************************************************************************************
   * These are the service names for which we try to populate the DocTags table fields,
   * based on the values of the documents' metadata field.
   **********************************************************************************************/
  private static final HashSet docTagsFieldsNeesdedSet = new HashSet();
  /**
   * Names are matched exactly and case-sensitively by isDocTagsFieldsNeeded, while the later
   * GET_DISPLAY_FIELDS comparison ignores case.
   */
  static
  {
    docTagsFieldsNeesdedSet.add("DOC_INFO");
    docTagsFieldsNeesdedSet.add("GET_UPDATE_FORM");
    docTagsFieldsNeesdedSet.add("CHECKIN_SEL_FORM");
    docTagsFieldsNeesdedSet.add("CHECKIN_SIMILAR_FORM");
    docTagsFieldsNeesdedSet.add("GET_DISPLAY_FIELDS");
  }

  protected boolean isDocTagsFieldsNeeded(DocService svc)
  {
    return docTagsFieldsNeesdedSet.contains(svc.getServiceData().m_name);
  }

  /**********************************************************************************************
   * Check whether the request is an update of an existing document.
   **********************************************************************************************/
  protected boolean isUpdate(DataBinder binder)
  {
    String update = binder.getAllowMissing("isUpdate");
    // Only the exact string 1 counts; a missing value, 0 or true all mean the request is not an
    // update.
    return (update != null && update.equals("1"));
  }

  /**********************************************************************************************
   * This implementation is based on the "newrev" revision action.
   **********************************************************************************************/
  protected int doUpdateDocTagsForNewCheckin(Workspace ws, DataBinder binder,
      ExecutionContext cxt) throws DataException, ServiceException
  {
    List tableDocTagUpdates = getDocTableTagUpdatesCheckinNew(ws, binder);
    // A null list, returned when dDocName is missing or nothing needs inserting, ends here without
    // running any SQL.
    if (!hasValidDocTagParameters(tableDocTagUpdates))
    {
      return CONTINUE;
    }
    Iterator i = tableDocTagUpdates.iterator();
    while (i.hasNext())
    {
      // Statements run in list order on the same Workspace with no catch, so a DataException from
      // one stops the rest and propagates to the caller.
      updateTableDocTag(ws, i.next());
    }
    return CONTINUE;
  }

  /**********************************************************************************************
   * This is to update the DocTags table.
   **********************************************************************************************/
  protected int doUpdateDocTagsForUpdate(Workspace ws, DataBinder binder,
      ExecutionContext cxt) throws DataException, ServiceException
  {
    List tableDocTagUpdates = getDocTableTagUpdatesForUpdate(ws, binder);
    if (!hasValidDocTagParameters(tableDocTagUpdates))
    {
      return CONTINUE;
    }
    Iterator i = tableDocTagUpdates.iterator();
    while (i.hasNext())
    {
      // Within each field the inserts were queued before the deletes, so they run in that order.
      updateTableDocTag(ws, i.next());
    }
    return CONTINUE;
  }

  /**********************************************************************************************
   * Populate the private variable m_validTagFields from the DocTagDefList resultset
   * loaded into SharedObjects.
   **********************************************************************************************/
  private synchronized void populateValidTagFields()
  {
    synchronized (ObdaTroFilters.class)
    {
      if (m_validTagFields != null)
      {
        return;
      }
      Set validTagFields = Collections.synchronizedSet(new HashSet());
      DataResultSet drs = SharedObjects.getTable("DocTagDefList");
      // If DocTagDefList is missing or empty, the set stays empty and no local field is treated as a
      // tag field.
      if (drs != null && drs.first())
      {
        do
        {
          // Only column 0 is read, so it must hold the metadata field name exactly as it appears as
          // a key in the binder's local data.
          validTagFields.add(drs.getStringValue(0));
        }
        while (drs.next());
      }
      m_validTagFields = validTagFields;
    }
  }
    
  /**********************************************************************************************
   * Check whether there are statements to operate on.
   **********************************************************************************************/
  protected boolean hasValidDocTagParameters(List tableDocTagUpdates)
  {
    return (tableDocTagUpdates != null && tableDocTagUpdates.size() > 0);
  }

  /**********************************************************************************************
   * This is when a new rev of an exiting Document is being created ("newrev" revision action).
   *
   * Get validated list of SQL insert statements for the DocTags table based on the
   * incoming metadata fields/
   **********************************************************************************************/
  protected List getDocTableTagUpdatesCheckinNew(Workspace ws, DataBinder binder)
      throws DataException
  {
    SystemUtils.trace("siebelint", "getDocTableTagUpdatesCheckinNew()");

    // The lazy load happens here rather than at class load, so DocTagDefList must already be in
    // SharedObjects by the first checkin.
    if (m_validTagFields == null)
    {
      populateValidTagFields();
    }

    Properties ld = binder.getLocalData();
    String dDocName = ld.getProperty("dDocName");
    // Without a content ID no row can be keyed, so null is returned and the caller does nothing.
    if (dDocName == null || dDocName.length() < 1)
    {
      return null;
    }

    List tableDocTagInserts = null;

    // Every local data key is tested against the tag field set; keys that are not tag fields are
    // ignored.
    Iterator i = ld.keySet().iterator();
    while (i.hasNext())
    {
      String tagField = (String)i.next();
      if (m_validTagFields.contains(tagField))
      {
        String tagValueSet = ld.getProperty(tagField);
        SystemUtils.trace("siebelint", "--- m_validTagFields: tagField=" + tagField
            + "   tagValueSet=" + tagValueSet);
        if (tagValueSet == null || tagValueSet.length() <= 0)
        {
          // No values for this tag field
          continue;
        }
        // For a value of "A, B" the split gives "A" and " B", which are trimmed to A and B and
        // then checked separately.
        String[] tagValueList = tagValueSet.split(",");
        HashSet seenTagValues = new HashSet();
        for (int j = 0; j < tagValueList.length; j++)
        {
          String tagValue = tagValueList[j].trim();
          if (tagValue.length() == 0 || !seenTagValues.add(tagValue))
          {
            continue;
          }

          // Values already stored for this document and field are skipped, so checking in the same
          // tags again adds no rows.
          if (doesTagRowExists(ws, dDocName, tagField, tagValue))
          {
            continue;
          }

          if (tableDocTagInserts == null)
          {
            tableDocTagInserts = new ArrayList();
          }
          tableDocTagInserts.add(getDocTagRowInsertStatement(dDocName, tagField,
              tagValue));
          SystemUtils.trace("siebelint", "--- Fields to insert in DocTags table: tagField="
                  + tagField + "   tagValue=" + tagValue);
        }
      }

    }
    // Null rather than an empty list when nothing is to be inserted; hasValidDocTagParameters
    // treats both alike.
    return tableDocTagInserts;
  }

  /**********************************************************************************************
   * This is when an existing document metadata is being updated.
   *
   * Get validated list of SQL insert and delete statements based the incoming metadata fields
   * and the mapping of these fields with database records in the DocTags table.
   **********************************************************************************************/
  protected List getDocTableTagUpdatesForUpdate(Workspace ws, DataBinder binder)
      throws DataException
  {
    SystemUtils.trace("siebelint", "getDocTableTagUpdatesForUpdate()");

    if (m_validTagFields == null)
    {
      populateValidTagFields();
    }

    Properties ld = binder.getLocalData();
    String dDocName = ld.getProperty("dDocName");
    if (dDocName == null || dDocName.length() < 1)
    {
      return null;
    }

    List tableDocTagInsertsAndDeletes = null;

    Iterator i = ld.keySet().iterator();
    while (i.hasNext())
    {
      String tagField = (String)i.next();
      if (m_validTagFields.contains(tagField))
      {
        // Collects the trimmed incoming values for this field; the delete pass below keeps only
        // stored values found here.
        HashSet parsedTagValueSet = new HashSet();
        String tagValueSet = ld.getProperty(tagField);
        SystemUtils.trace("siebelint", "--- m_validTagFields: tagField=" + tagField
            + "   tagValueSet=" + tagValueSet);
        if (tagValueSet == null || tagValueSet.length() <= 0)
        {
          // This is valid for update if document has no DocTags set for this field
        }
        else
        {
          String[] tagValueList = tagValueSet.split(",");
          for (int j = 0; j < tagValueList.length; j++)
          {
            String tagValue = tagValueList[j].trim();

            // Added before the existence check so that values already in DocTags still count as
            // kept and escape the delete pass.
            if (tagValue.length() == 0 || !parsedTagValueSet.add(tagValue)
                || doesTagRowExists(ws, dDocName, tagField, tagValue))
            {
              continue;
            }

            if (tableDocTagInsertsAndDeletes == null)
            {
              tableDocTagInsertsAndDeletes = new ArrayList();
            }
            tableDocTagInsertsAndDeletes.add(getDocTagRowInsertStatement(dDocName,
                tagField, tagValue));
            SystemUtils.trace("siebelint",
                "--- Fields to insert in DocTags table: tagField=" + tagField
                    + "   tagValue=" + tagValue);
          }
        }

        /*
         * Now, check if there any fields in the Doc Tags table which are not in the
         * incoming metadata field, parsedTagValueSet.
         */
        String quotedDocName = StringUtils.createQuotableString(dDocName);
        String quotedTagField = StringUtils.createQuotableString(tagField);
        // Loads every stored value for this document and field. For example, stored A, B, C with
        // incoming "A, D" queues an insert of D and deletes of B and C, and an empty incoming
        // field deletes every row for that field.
        String query = "select tagValue from DocTags where dDocName='" + quotedDocName
            + "' and tagName='" + quotedTagField + "'";
        ResultSet rs = ws.createResultSetSQL(query);
        if (rs != null && rs.first())
        {
          do
          {
            // The comparison is exact and case-sensitive against the trimmed incoming values.
            if (!parsedTagValueSet.contains(rs.getStringValue(0)))
            {
              if (tableDocTagInsertsAndDeletes == null)
              {
                tableDocTagInsertsAndDeletes = new ArrayList();
              }
              tableDocTagInsertsAndDeletes.add(getDocTagRowDeleteStatement(dDocName,
                  tagField, rs.getStringValue(0)));
              SystemUtils.trace("siebelint",
                  "--- Fields to delete from DocTags table: tagField=" + tagField
                      + "   tagValue=" + rs.getStringValue(0));
            }
          }
          while (rs.next());
        }
      }
    }
    // Inserts and deletes are interleaved field by field, in the iteration order of the local data
    // keys.
    return tableDocTagInsertsAndDeletes;
  }

  /**********************************************************************************************
   * Check in the DocTags table if the passed value of the dDocName, tag field and tag value
   * already exists.
   **********************************************************************************************/
  protected boolean doesTagRowExists(Workspace ws, String dDocName, String tagField,
      String tagValue) throws DataException
  {
    // Each value passes through createQuotableString before being placed between single quotes in
    // the query.
    dDocName = StringUtils.createQuotableString(dDocName);
    tagField = StringUtils.createQuotableString(tagField);
    tagValue = StringUtils.createQuotableString(tagValue);
    String query = "select dDocName from DocTags where dDocName='" + dDocName
        + "' and tagName='" + tagField + "' and tagValue='" + tagValue + "'";
    ResultSet rs = ws.createResultSetSQL(query);
    // Any returned row means the tuple exists; the rows are not counted.
    if (rs != null && rs.first())
    {
      return true;
    }
    return false;
  }

  /**********************************************************************************************
   * Get SQL insert statement for the DocTags table.
   **********************************************************************************************/
  protected String getDocTagRowInsertStatement(String dDocName, String tagField,
      String tagValue)
  {
    dDocName = StringUtils.createQuotableString(dDocName);
    tagField = StringUtils.createQuotableString(tagField);
    tagValue = StringUtils.createQuotableString(tagValue);
    return "insert into DocTags (dDocName, tagName, tagValue) values ('" + dDocName
        + "','" + tagField + "','" + tagValue + "')";
  }

  /**********************************************************************************************
   * Get SQL delete statement for the DocTags table.
   **********************************************************************************************/
  protected String getDocTagRowDeleteStatement(String dDocName, String tagField,
      String tagValue)
  {
    dDocName = StringUtils.createQuotableString(dDocName);
    tagField = StringUtils.createQuotableString(tagField);
    tagValue = StringUtils.createQuotableString(tagValue);
    return "delete from DocTags where dDocName='" + dDocName + "' and tagName='"
        + tagField + "' and tagValue='" + tagValue + "'";
  }

  /**********************************************************************************************
   * Execute the insert/delete SQL statement.
   **********************************************************************************************/
  protected void updateTableDocTag(Workspace ws, Object updateInfo)
      throws DataException
  {
    // The string is run as built and the returned row count is ignored, so a delete that matches
    // nothing raises no error here.
    ws.executeSQL((String)updateInfo);
  }

  public static Object idcVersionInfo(Object arg)
  {
    // Returns a fixed release descriptor string; arg is not used.
    return "releaseInfo=dev,releaseRevision=$Rev: 157825 $";
  }

}
