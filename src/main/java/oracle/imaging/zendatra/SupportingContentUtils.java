/*
 * Wraps the named queries and column layouts for two tables: IpmAnnotations, linking a parent item
 * to an annotation child with a redaction flag, and IpmSupContent, linking a parent to supporting
 * content under a key. Each query method packs its inputs into Properties keyed by column name and
 * runs them on the caller's Workspace, so the caller owns the connection and any DataException
 * propagates to it.
 */
package oracle.imaging.zendatra;

import zendatra.data.DataException;
import zendatra.data.FieldInfo;
import zendatra.data.PropParameters;
import zendatra.data.ResultSet;
import zendatra.data.Workspace;
import zendatra.server.IdcExtendedLoader;

import java.util.Properties;

/*
 * Static utility methods to support handling of supporting
 * information for a content item.
 */

public class SupportingContentUtils
  {
  final static String TABLE_NAME_ANNOTATIONS = "IpmAnnotations";

  final static String TABLE_NAME_SUPPORTING_CONTENT = "IpmSupContent";

  /**
   * Annotation rows are unique per parent and child, while supporting content adds ipmKey so one
   * pair can appear under several keys.
   */
  final static String[] PRIMARY_KEY_ANNOTATIONS =
      { "ipmParentId", "ipmChildId" };

  final static String[] PRIMARY_KEY_SUPPORTING_CONTENT =
      { "ipmParentId", "ipmChildId", "ipmKey" };


  /**
   * Builds definitions in the order ipmParentId, ipmChildId, ipmRedaction; the two id columns
   * share one type code and the redaction column gets another.
   */
  static FieldInfo[] getAnnotationTableFields(
      IdcExtendedLoader extendedLoader)
    {
    FieldInfo fieldInfo[] = extendedLoader.createFieldInfo(
        new String[] { "ipmParentId", "ipmChildId", "ipmRedaction" }, 30);
    fieldInfo[0].m_type = 3;
    fieldInfo[1].m_type = 3;
    fieldInfo[2].m_type = 1;

    return fieldInfo;
    }


  static FieldInfo[] getSupportingContentTableFields(
      IdcExtendedLoader extendedLoader)
    {
    FieldInfo fieldInfo[] = extendedLoader.createFieldInfo(
        new String[] { "ipmParentId", "ipmChildId", "ipmKey" }, 30);
    fieldInfo[0].m_type = 3;
    // ipmKey keeps the type createFieldInfo assigned.
    fieldInfo[1].m_type = 3;

    return fieldInfo;
    }


  /**
   * Runs QipmAnnotations for one parent; ScriptExtensions passes the document's dID and reads
   * ipmRedaction from the first row.
   */
  static ResultSet annotationDocData(String parentId, Workspace ws)
      throws DataException
    {
    Properties props = new Properties();
    props.put("ipmParentId", parentId);
    ResultSet rs =
        ws.createResultSet("QipmAnnotations", new PropParameters(props));
    return rs;
    }


  static ResultSet annotationDocInfo(String parentId, Workspace ws)
      throws DataException
    {
    Properties props = new Properties();
    props.put("ipmParentId", parentId);
    ResultSet rs =
        ws.createResultSet("QipmAnnotationInfo", new PropParameters(props));
    return rs;
    }


  static ResultSet supportingDocInfo(String parentId, String key, Workspace ws)
      throws DataException
    {
    String queryName;
    Properties props = new Properties();
    props.put("ipmParentId", parentId);
    // A null or empty key selects the query over all keys of the parent; otherwise only rows for
    // the given key are requested.
    if (key == null || key.length() <= 0)
    {
      queryName = "QipmSupContentInfoAll";
    }
    else
    {
      props.put("ipmKey", key);
      queryName = "QipmSupContentInfo";
    }
    ResultSet rs =
        ws.createResultSet(queryName, new PropParameters(props));
    return rs;
    }


  static long insertAnnotationRow(String parentId, String childId,
      String hasRedaction, Workspace ws) throws DataException
    {
    Properties props = new Properties();
    props.put("ipmParentId", parentId);
    props.put("ipmChildId", childId);
    props.put("ipmRedaction", hasRedaction);
    // Returns the long result of ws.execute unchanged, as do the other insert and update helpers.
    return ws.execute("IipmAnnotations", new PropParameters(props));
    }


  /**
   * Identifies the row by child id alone; no parent id is passed.
   */
  static long updateAnnotationRow(String childId, String hasRedaction,
      Workspace ws) throws DataException
    {
    Properties props = new Properties();
    props.put("ipmChildId", childId);
    props.put("ipmRedaction", hasRedaction);
    return ws.execute("UipmAnnotations", new PropParameters(props));
    }


  static long insertSupportingContentRow(String parentId, String childId,
      String key, Workspace ws) throws DataException
    {
    Properties props = new Properties();
    props.put("ipmParentId", parentId);
    props.put("ipmChildId", childId);
    props.put("ipmKey", key);
    return ws.execute("IipmSupContent", new PropParameters(props));
    }


  /**
   * Like the annotation update, only the child id and the new key are passed.
   */
  static long updateSupportingContentRow(String childId, String key,
      Workspace ws) throws DataException
    {
    Properties props = new Properties();
    props.put("ipmChildId", childId);
    props.put("ipmKey", key);
    return ws.execute("UipmSupContent", new PropParameters(props));
    }


  /**
   * Version info.
   * 
   * @param arg
   */
  public static Object idcVersionInfo(Object arg)
    {
    // Ignores arg and returns the same fixed release string as ScriptExtensions.
    String releaserev = "$Rev: 120175 $";
    String releaseinfo = "dev";
    return "releaseInfo=" + releaseinfo + ",releaseRevision=" + releaserev;
    }
  }
