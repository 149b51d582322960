/*
 * Reads the shared document metadata definitions, fills in a comma-joined values column for each
 * option-list field, and lets callers add a new allowed value to a field.
 * getDocumentMetadataOptionList scans those definitions for one field name and parses its
 * option-list key into an OptionListData. The type of that object decides where addOptionValue
 * writes: a plain list is replaced through UPDATE_OPTION_LIST, a schema view gets a row through
 * SchemaUtils, and a tree is refused. Every lookup rebuilds the definitions from the shared table,
 * so nothing is cached between calls.
 */
package imaging;

import imaging.ipm.ImagingRepositoryUtils;

import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.FieldInfo;
import zendatra.data.ResultSetUtils;
import zendatra.data.Workspace;
import zendatra.shared.SharedObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class MetaDataUtils
{
  // =============================================================================
  /**
   * This function fetches the contents of DocMetaDefinition table, converts the
   * option lists to a special format, and then returns the result.
   */
  static DataResultSet getDocumentMetadataDefinitions() throws DataException
  {
    DataResultSet metaSet =
      SharedObjects.getTable("DocMetaDefinition");

    // Works on a copy so the shared table is left untouched while the extra column is merged in
    // and filled.
    DataResultSet drset = new DataResultSet();
    drset.copy(metaSet);
    Vector v = new Vector();
    FieldInfo fi = new FieldInfo();
    {
      fi.m_name = "dOptionListValues";
      fi.m_type = 6;
      v.addElement(fi);
      drset.mergeFieldsWithFlags(v, 2);
    }

    int isOptionListIndex =
      ResultSetUtils.getIndexMustExist(drset, FieldUtils.OPTION_LIST);

    int optionListKeyIndex =
      ResultSetUtils.getIndexMustExist(drset, FieldUtils.OPTION_LIST_KEY);

    // Uses the index held in fi after the merge rather than looking the new column up by name.
    int optionListValuesIndex = fi.m_index;

    drset.first();
    while (drset.isRowPresent())
    {
      // Options are escaped with '^' and joined with commas, the same separator and escape pair
      // that OptionListData.getOptionList splits on; for options Red and Blue the cell becomes
      // Red,Blue, and a flagged field with no shared list gets an empty string.
      String optionValues = "";
      boolean isOptionList =
        StringUtils.convertToBool(drset.getStringValue(isOptionListIndex),
          false);
      if (isOptionList)
      {
        String optionListKey = drset.getStringValue(optionListKeyIndex);
        Vector optionList =
          SharedObjects.getOptList(optionListKey);
        if (optionList != null)
        {
          int numOptions = optionList.size();
          for (int i = 0; i < numOptions; ++i)
          {
            String option = (String)optionList.elementAt(i);
            option = StringUtils.addEscapeChars(option, ',', '^');
            if (!optionValues.equals(""))
            {
              optionValues += ",";
            }
            optionValues += option;
          }
        }
        drset.setCurrentValue(optionListValuesIndex, optionValues);
      }
      drset.next();
    }

    return drset;
  }

  // =============================================================================
  /**
   * This function retrieves the document meta data option list.
   * <p>
   * For a view, the format of the key will be
   * <code>view://the_schema_view_name</code>
   * </p>
   *
   * @param desiredFieldName
   * @return the option list data of the field, or null if the field is not found
   * @throws DataException
   */
  static OptionListData getDocumentMetadataOptionList(String desiredFieldName)
    throws DataException
  {
    // Stays null when no row's dName equals the requested name exactly (the match is
    // case-sensitive), and the first matching row wins.
    OptionListData options = null;
    DataResultSet docMetaDefs = getDocumentMetadataDefinitions();

    int fieldNameIndex =
      ResultSetUtils.getIndexMustExist(docMetaDefs, FieldUtils.NAME);
    docMetaDefs.first();
    while (docMetaDefs.isRowPresent())
    {
      String fieldName = docMetaDefs.getStringValue(fieldNameIndex);
      if (fieldName.equals(desiredFieldName))
      {
        int optionListKeyIndex =
          ResultSetUtils.getIndexMustExist(docMetaDefs,
            FieldUtils.OPTION_LIST_KEY);

        options =
            new OptionListData(docMetaDefs.getStringValue(optionListKeyIndex));

        // Only plain lists carry values in dOptionListValues; view and tree keys leave
        // optionListValues unset, so getOptionList must not be called on them.
        if (options.isOptionList())
        {
          int optionValuesIndex =
            ResultSetUtils.getIndexMustExist(docMetaDefs,
              "dOptionListValues");
          options.setOptionListValues(docMetaDefs.getStringValue(
            optionValuesIndex));
        }

        break;
      }
      docMetaDefs.next();
    }
    return options;
  }

  // =============================================================================
  public static void addOptionValue(String field, String value, String label,
    Workspace ws) throws DataException, ServiceException
  {
    // The prefix of the parsed key picks which of the three branches below handles the value; only
    // the view branch uses the label.
    OptionListData optionListData = getDocumentMetadataOptionList(field);
    if (optionListData == null)
    {
      throw new DataException("Metadata field '" + field + "' is not defined.");
    }

    if (optionListData.isOptionList())
    {
      List values = optionListData.getOptionList();
      // The duplicate check is exact and case-sensitive, and an existing value leaves both the
      // list and the service untouched. The stored list is rebuilt separated by newlines with '^'
      // as the escape, unlike the comma form used in memory.
      if (!values.contains(value))
      {
        values.add(value);
        String valuesString = StringUtils.createStringEx(values, '\n', '^', false);
        updateOptionList(ws, optionListData.getKey(), valuesString);
      }
    }
    else if (optionListData.isView())
    {
      String viewName = optionListData.getKey();
      SchemaUtils.addSchemaViewValue(viewName, value, label, ws);
    }
    else if (optionListData.isTree())
    {
      String viewName = optionListData.getKey();
      SchemaUtils.addSchemaTreeValue(viewName, value, ws);
    }
  }

  // =============================================================================
  private static void updateOptionList(Workspace ws, String key,
    String values) throws DataException, ServiceException
  {
    // Sends the complete replacement list for the key through UPDATE_OPTION_LIST, calling
    // executeService with the same arguments that SchemaUtils uses.
    DataBinder binder = ImagingRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "UPDATE_OPTION_LIST");
    binder.putLocal("dKey", key);
    binder.putLocal("OptionListString", values);
    ImagingRepositoryUtils.executeService(binder, ws,
        "weblogic", false);
  }

  // =============================================================================
  /**
   * This is a basic data class that is meant to parse the string that
   * determines the source of an option list.
   *
   */
  static class OptionListData
  {
    // ----------------------------------------------------------------------
    String type;
    String key;
    /**
     * Comma-joined, '^'-escaped option values copied from the definitions; this is set only for
     * the list type.
     */
    String optionListValues;


    DataResultSet viewValues;

    // ----------------------------------------------------------------------
    public OptionListData(String key)
    {
      setKey(key);
    }

    public boolean isView()
    {
      return type.equals("view");
    }

    public boolean isOptionList()
    {
      return type.equals("list");
    }

    public boolean isTree()
    {
      return type.equals("tree");
    }

    private void setKey(String aKey)
    {
      if (aKey.startsWith("view://"))
      {
        type = "view";
        key = aKey.substring(7);
      }
      else if (aKey.startsWith("tree://"))
      {
        type = "tree";
        key = aKey.substring(7);
      }
      else
      {
        type = "list";
        key = aKey;
      }
    }

    public String getKey()
    {
      return key;
    }

    public void setOptionListValues(String optionListValues)
    {
      this.optionListValues = optionListValues;
    }

    public void setViewValues(DataResultSet viewValues)
    {
      this.viewValues = viewValues;
    }

    public DataResultSet getViewValues()
    {
      return viewValues;
    }

    // ------------------------------------------------------------------------
    List getOptionList()
    {
      // Splits optionListValues back on commas, honouring the '^' escape so that an escaped comma
      // stays inside one value; a new list is built on each call, so adding to it does not change
      // this object.
      List values = new ArrayList();
      StringUtils.appendListFromSequence(values, optionListValues, 0,
        optionListValues.length(), ',', '^', 32);
      return values;
    }

  }

  public static Object idcVersionInfo(Object item)
  {
    String Rev = "$Rev: 120003 $";
    return "releaseInfo=dev,releaseRevision=" + Rev;
  }
}
