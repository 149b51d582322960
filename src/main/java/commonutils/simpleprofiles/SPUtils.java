/*
 * Static helpers that copy a DataBinder, add rows to a DataResultSet, build storage names, merge
 * field-definition tables from the shared table cache and throw localized ServiceExceptions. The
 * class holds no state of its own: shared tables and environment flags are read through
 * SharedObjects each time. getFieldDefinitions builds on addResultSetRow, appending rows to a
 * result set whose fields come from the first table it finds.
 */
package commonutils.simpleprofiles;

import cmu.CmuTaskActionData;

import zendatra.common.ExecutionContext;
import zendatra.common.LocaleResources;
import zendatra.common.ServiceException;
import zendatra.common.StringUtils;
import zendatra.data.DataBinder;
import zendatra.data.DataBinderUtils;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.PropParameters;
import zendatra.shared.SharedObjects;

import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class SPUtils
{
  /**
   * Builds a separate binder from a shallow clone of the local Properties and a new DataResultSet
   * copied from each named result set. Each result set must be a DataResultSet, or the cast throws
   * ClassCastException.
   */
  public static DataBinder cloneBinder(DataBinder binder)
  {
    DataBinder clonedBinder = new DataBinder();
    clonedBinder.m_localData = ((Properties)binder.m_localData.clone());

    Enumeration en = binder.getResultSetList();
    while (en.hasMoreElements())
    {
      String rsetName = (String)en.nextElement();
      DataResultSet drset = (DataResultSet)binder.getResultSet(rsetName);
      DataResultSet clonedSet = new DataResultSet();
      clonedSet.copy(drset);
      clonedBinder.addResultSet(rsetName, clonedSet);
    }

    return clonedBinder;
  }

  public static void addResultSetRow(DataResultSet drset, Properties props)
    throws DataException
  {
    // The result set builds a row from the properties for its own fields; the row is then
    // appended.
    PropParameters params = new PropParameters(props);
    Vector row = drset.createRow(params);
    drset.addRow(row);
  }

  /**
   * Adds one row whose values are the comma-separated entries, with '^' as the escape character,
   * in field order. For example, "a,b,c" adds one row holding "a", "b" and "c".
   */
  public static void addResultSetRow(DataResultSet drset, String values)
  {
    Vector list = StringUtils.parseArrayEx(values, ',', '^', true);
    int numValues = list.size();
    Vector row = new Vector();
    for (int i = 0; i < numValues; ++i)
    {
      row.addElement((String)list.elementAt(i));
    }
    drset.addRow(row);
  }

  public static boolean isFeatureEnabled() {
    // Off unless the environment sets IsSimpleProfiles enabled.
    boolean isEnabled = SharedObjects.getEnvValueAsBoolean("IsSimpleProfilesEnabled", false);
    return isEnabled;
  }

  public static String getStorageName(DataBinder binder) {
    String metadataSetName = binder.getLocal("dMetadataSet");
    boolean isUserProfiles = DataBinderUtils.getBoolean(binder, "dIsUserProfiles", false);
    return getStorageName(metadataSetName, isUserProfiles);
  }

  /**
   * For example, "Doc" gives "Doc_UserSimpleProfiles" for user profiles and "Doc_SimpleProfiles"
   * otherwise. A null set name yields "null_SimpleProfiles" through string concatenation.
   */
  public static String getStorageName(String metadataSetName, boolean isUserProfiles) {
    String storageName = (String)null;
    if (isUserProfiles) {
      storageName = metadataSetName + "_UserSimpleProfiles";
    }
    else {
      storageName = metadataSetName + "_SimpleProfiles";
    }
    return storageName;
  }

  /**
   * True for null, empty or whitespace-only values. The trim only affects this test.
   */
  public static boolean isValueMissing(String value) {
    if (value == null)
    {
      return true;
    }

    value = value.trim();
    if (value.length() == 0)
    {
      return true;
    }

    return false;
  }

  /**
   * Appends value after a delimiter only when str is already non-empty. For example, ("a", "b",
   * ";") gives "a;b", (null, "b", ";") gives "b", and a blank value returns str unchanged, even
   * when it is null. The value is appended untrimmed.
   */
  public static String addValueToString(String str, String value, String delimiter)
  {
    if (isValueMissing(value))
    {
      return str;
    }

    if (str == null)
    {
      str = "";
    }
    if (str.length() > 0)
    {
      str += delimiter;
    }
    str += value;

    return str;
  }

  /**
   * Definition tables that are missing from the shared cache are skipped. The first table found is
   * copied whole and sets the field layout. Later tables are appended row by row through their
   * properties, so their columns are matched to the first table's fields.
   */
  public static DataResultSet getFieldDefinitions(String metaDefinitions, boolean isAuxiliaryFields, String auxiliaryListStr)
    throws DataException
  {
    DataResultSet fullMetaDefSet = new DataResultSet();

    Vector metaDefList = StringUtils.parseArrayEx(metaDefinitions, ',', '^', true);
    int numMetaDefs = metaDefList.size();
    for (int i = 0; i < numMetaDefs; ++i)
    {
      String metaDefinition = (String)metaDefList.elementAt(i);
      DataResultSet curMetaDefSet = SharedObjects.getTable(metaDefinition);
      if (curMetaDefSet == null)
        continue;
      if (fullMetaDefSet.getNumFields() == 0)
      {
        fullMetaDefSet.copy(curMetaDefSet);
      }
      else
      {
        curMetaDefSet.first();
        while (curMetaDefSet.isRowPresent())
        {
          Properties curMetaProps = curMetaDefSet.getCurrentRowProps();
          addResultSetRow(fullMetaDefSet, curMetaProps);
          curMetaDefSet.next();
        }

      }

    }

    // Each auxiliary name N reads table "NDefinition" and prefixes every caption. For example,
    // "Addr" with caption "City" gives "Addr_City", and a missing caption gives "Addr_null".
    if (isAuxiliaryFields)
    {
      Vector auxSetList = StringUtils.parseArrayEx(auxiliaryListStr, ',', '^', true);
      int numAuxSets = auxSetList.size();
      for (int i = 0; i < numAuxSets; ++i)
      {
        String auxiliaryName = (String)auxSetList.elementAt(i);
        String auxiliarySetName = auxiliaryName + "Definition";
        DataResultSet auxiliarySet = SharedObjects.getTable(auxiliarySetName);
        if (auxiliarySet != null)
        {
          auxiliarySet.first();
          while (auxiliarySet.isRowPresent())
          {
            Properties curMetaProps = auxiliarySet.getCurrentRowProps();

            String fieldCaption = curMetaProps.getProperty("dCaption");
            fieldCaption = auxiliaryName + "_" + fieldCaption;
            curMetaProps.put("dCaption", fieldCaption);

            addResultSetRow(fullMetaDefSet, curMetaProps);

            auxiliarySet.next();
          }
        }
      }
    }

    return fullMetaDefSet;
  }

  public static String getSafeValue(String key)
  {
    // The key is URL-style encoded with '#' as the escape character and then passed through the
    // NTFS directory-name conversion.
    String safeKey = StringUtils.encodeUrlStyle(key, '#', false);
    safeKey = CmuTaskActionData.cmuMakeSafeDirectoryForNtfs(safeKey);
    return safeKey;
  }

  /**
   * Looks up the localized message for the key in the given context and always throws. The
   * overloads below differ only in how many message parameters they pass.
   */
  public static void throwException(String errorKey, ExecutionContext cxt)
    throws ServiceException
  {
    String errorMsg = LocaleResources.getString(errorKey, cxt);
    throw new ServiceException(errorMsg);
  }

  public static void throwException(String errorKey, ExecutionContext cxt, String param)
    throws ServiceException
  {
    String errorMsg = LocaleResources.getString(errorKey, cxt, param);
    throw new ServiceException(errorMsg);
  }

  public static void throwException(String errorKey, ExecutionContext cxt, String param1, String param2)
    throws ServiceException
  {
    String errorMsg = LocaleResources.getString(errorKey, cxt, param1, param2);
    throw new ServiceException(errorMsg);
  }

  public static Object idcVersionInfo(Object arg)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 93990 $";
  }
}
