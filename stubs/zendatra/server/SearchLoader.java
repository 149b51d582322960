/*
 * Stand-in of the host server core: the search design of an engine, kept in
 * <DataDir>/search/<engine>/design.hda: local settings, and the result set SearchDesignOptions with
 * each field's advanced options (SearchFieldInfo.DESIGN_COLUMNS).
 */
package zendatra.server;

import java.util.Properties;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.IndexerCollectionData;
import zendatra.shared.SearchFieldInfo;
import zendatra.shared.SharedObjects;

public class SearchLoader
{
  public static IndexerCollectionData retrieveIndexDesign(String engine) throws ServiceException
  {
    IndexerCollectionData data = new IndexerCollectionData();
    String dir = FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir")) + "search/"
      + (engine == null ? "database" : engine.toLowerCase()) + "/";
    ResourceUtils.serializeDataBinder(dir, "design.hda", data.m_binder, false, false);
    DataResultSet design = (DataResultSet) data.m_binder.getResultSet("SearchDesignOptions");
    for (boolean more = design != null && design.first(); more; more = design.next())
    {
      Properties props = design.getCurrentRowProps();
      data.m_fieldDesignMap.put(props.getProperty(SearchFieldInfo.DESIGN_COLUMNS[0]), props);
    }
    // the fields searched: the columns of Revisions and DocMeta
    for (String table : new String[] {"Revisions", "DocMeta"})
    {
      try
      {
        for (zendatra.data.FieldInfo fi : IdcExtendedLoader.m_systemWorkspace.getColumnList(table))
        {
          data.m_fieldInfos.put(fi.m_name, fi);
        }
      }
      catch (zendatra.data.DataException e)
      {
        throw new ServiceException(e, "!csSearchDesignLoadError," + engine);
      }
    }
    // the components see the design's field map (SearchFieldDesignMap)
    try
    {
      zendatra.shared.PluginFilters.filter("SearchFieldDesignMap", IdcExtendedLoader.m_systemWorkspace, data.m_binder,
        new zendatra.common.ExecutionContextAdaptor());
    }
    catch (zendatra.data.DataException e)
    {
      throw new ServiceException(e, "!csSearchDesignLoadError," + engine);
    }
    return data;
  }

  public static IndexerCollectionData retrieveSearchDesign(String engine) throws ServiceException
  {
    return retrieveIndexDesign(engine);
  }

  /** Released documents changed: the search cache would be flushed; the host keeps no search cache. */
  public static void processReleasedDocumentsChange(zendatra.data.Workspace ws, zendatra.common.ExecutionContext cxt,
    int flags)
  {
  }

  /** Appends each character of the text as four hex digits. */
  public static void encodeToHexString(String text, zendatra.common.IdcStringBuilder out)
  {
    for (char c : text.toCharArray())
    {
      out.append(String.format("%04x", (int) c));
    }
  }
}
