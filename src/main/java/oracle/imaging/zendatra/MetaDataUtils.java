/*
 * Reads document metadata field definitions from the shared DocMetaDefinition table and changes
 * the choices offered for a field. getDocumentMetadataDefinitions returns a private copy of that
 * table with an added dOptionListValues column holding each plain option list's entries.
 * getDocumentMetadataOptionList finds one field in that copy and wraps its option source in
 * OptionListData. addOptionValue and deleteOptionValue use that wrapper to pick the change path:
 * plain lists are rewritten whole through the UPDATE_OPTION_LIST service, while view and tree
 * sources go to SchemaUtils.
 */
package oracle.imaging.zendatra;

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
  static DataResultSet getDocumentMetadataDefinitions() throws DataException
  {
    DataResultSet metaSet = SharedObjects.getTable("DocMetaDefinition");

    DataResultSet drset = new DataResultSet();

    //Work on a copy so the shared result set is not modified.
    drset.copy(metaSet);
    
    // Adds a dOptionListValues column to the copy; after the merge, fi.m_index holds that column's
    // position, which is read below.
    Vector v = new Vector();
    FieldInfo fi = new FieldInfo();
    fi.m_name = "dOptionListValues";
    fi.m_type = 6;
    v.addElement(fi);
    drset.mergeFieldsWithFlags(v, 2);

    int isOptionListIndex = ResultSetUtils.getIndexMustExist(drset, "dIsOptionList");
    int optionListKeyIndex = ResultSetUtils.getIndexMustExist(drset, "dOptionListKey");
    int optionListValuesIndex = fi.m_index;

    drset.first();
    while (drset.isRowPresent())
    {
      // Rows not flagged dIsOptionList keep the new column unset. For a flagged row with options
      // Red and Green the column becomes "Red,Green". Commas inside an option are escaped with '^'
      // so they are not read as separators, and an undefined list leaves "".
      String optionValues = "";
      boolean isOptionList = StringUtils.convertToBool(drset
        .getStringValue(isOptionListIndex), false);
      if (isOptionList)
      {
        String optionListKey = drset.getStringValue(optionListKeyIndex);
        //If the option list for dOptionListKey is not defined, null is returned.
        Vector optionList = SharedObjects.getOptList(optionListKey);
        if (optionList != null)
        {
          int numOptions = optionList.size();
          for (int i = 0; i < numOptions; ++i)
          {
            String option = (String)optionList.elementAt(i);
            option = StringUtils.addEscapeChars(option, ',', '^');
            if (!optionValues.equals(""))
              optionValues += ",";
            optionValues += option;
          }
        }
        drset.setCurrentValue(optionListValuesIndex, optionValues);
      }
      drset.next();
    }

    return drset;
  }

  /**
   * Matches dName exactly and case-sensitively, stops at the first match, and returns null when no
   * field has that name. Option values are filled in only for plain lists; view and tree wrappers
   * carry just their key.
   */
  static OptionListData getDocumentMetadataOptionList(String desiredFieldName)
    throws DataException
  {
    OptionListData options = null;
    DataResultSet docMetaDefs = getDocumentMetadataDefinitions();
    int fieldNameIndex = ResultSetUtils.getIndexMustExist(docMetaDefs, "dName");
    docMetaDefs.first();
    while (docMetaDefs.isRowPresent())
    {
      String fieldName = docMetaDefs.getStringValue(fieldNameIndex);
      if (fieldName.equals(desiredFieldName))
      {
        int optionListKeyIndex = ResultSetUtils.getIndexMustExist(docMetaDefs,
                                                                  "dOptionListKey");
        options = new OptionListData(docMetaDefs.getStringValue(optionListKeyIndex));
        if (options.isOptionList())
        {
          int optionValuesIndex = ResultSetUtils.getIndexMustExist(docMetaDefs,
                                                                   "dOptionListValues");
          options.setOptionListValues(docMetaDefs.getStringValue(optionValuesIndex));
        }
        break;
      }
      docMetaDefs.next();
    }

    return options;
  }

  static void addOptionValue(String field, String value, String label, Workspace ws)
    throws DataException, ServiceException
  {
    // A plain list is saved only when value is new, so adding a duplicate makes no service call.
    // The updated list is joined with newlines, using '^' as the escape character, and saved
    // whole. label is used only for views.
    OptionListData optionListData = getDocumentMetadataOptionList(field);
    if (optionListData == null)
    {
      throw new DataException("Metadata field '" + field + "' is not defined.");
    }
    if (optionListData.isOptionList())
    {
      List values = optionListData.getOptionList();
      if (values.contains(value) == false)
      {
        values.add(value);
        // rebuild the option list string with the new option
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

  static void deleteOptionValue(String field, String value, Workspace ws)
    throws DataException, ServiceException
  {
    // Mirrors addOptionValue. A plain list is saved only when the value is present, and its first
    // occurrence is removed. Views and trees go to SchemaUtils with no presence check here.
    OptionListData optionListData = getDocumentMetadataOptionList(field);
    if (optionListData == null)
    {
      throw new DataException("Metadata field '" + field + "' is not defined.");
    }
    if (optionListData.isOptionList())
    {
      List values = optionListData.getOptionList();
      if (values.contains(value))
      {
        values.remove(value);
        // rebuild the option list string without the removed option
        String valuesString = StringUtils.createStringEx(values, '\n', '^', false);
        updateOptionList(ws, optionListData.getKey(), valuesString);
      }
    }
    else if (optionListData.isView())
    {
      String viewName = optionListData.getKey();
      SchemaUtils.deleteSchemaViewValue(viewName, value, ws);
    }
    else if (optionListData.isTree())
    {
      String viewName = optionListData.getKey();
      SchemaUtils.deleteSchemaTreeValue(viewName, value, ws);
    }
  }

  private static void updateOptionList(Workspace ws, String key, String values)
    throws DataException, ServiceException
  {
    // Runs as Config.adminRoleUser() with errors not suppressed, replacing the whole stored list
    // under key with values.
    DataBinder binder = IpmRepositoryUtils.createSafeDataBinder();
    binder.putLocal("IdcService", "UPDATE_OPTION_LIST");
    binder.putLocal("dKey", key);
    binder.putLocal("OptionListString", values);
    IpmRepositoryUtils.executeService(binder, ws, Config.adminRoleUser(), false);
  }

  static class OptionListData
  {
    /**
     * type is one of "view", "tree" or "list", set once from the key prefix; the prefix itself is
     * stripped from key.
     */
    String type;
    String key;
    String optionListValues; // comma separated list, commas escaped with ^
    DataResultSet viewValues;

    public OptionListData(String key)
    {
      setKey(key);
    }

    public boolean isView()
    {
      return this.type.equals("view");
    }

    public boolean isOptionList()
    {
      return this.type.equals("list");
    }

    public boolean isTree()
    {
      return this.type.equals("tree");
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
      return this.viewValues;
    }

    // create the option list from the comma separated option values
    List getOptionList()
    {
      // Splits optionListValues on unescaped commas into a new list on every call, so callers can
      // change it without touching this object. optionListValues must already be set, and
      // getDocumentMetadataOptionList sets it only for plain lists.
      List values = new ArrayList();
      StringUtils.appendListFromSequence(values, optionListValues, 0,
                                         optionListValues.length(), ',', '^', 
                                         32);
      return values;
    }
  }
  public static Object idcVersionInfo(Object parameter)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
