/*
 * Stand-in of the host server core: the server's pages (directory pages and saved reports), one
 * .hda file a page in <DataDir>/pages/. The binder's PageFunction picks the work: GetPageList
 * (result set PageList: PageName, PageType, PageTitle), GetPage (the page's data, by PageName),
 * SavePage (the binder's local data as page PageName), DeletePage.
 */
package zendatra.server;

import java.io.File;
import java.util.Arrays;
import java.util.Vector;
import zendatra.common.ExecutionContext;
import zendatra.common.FileUtils;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataResultSet;
import zendatra.resource.ResourceUtils;
import zendatra.shared.SharedObjects;

public class PageHandler
{
  public String m_pageDir = FileUtils.directorySlashes(SharedObjects.getEnvironmentValue("DataDir")) + "pages/";

  public void executeService(DataBinder binder, ExecutionContext cxt) throws ServiceException
  {
    FileUtils.checkOrCreateDirectory(m_pageDir, 2);
    String function = binder.getLocal("PageFunction");
    String name = binder.getLocal("PageName");
    if ("GetPageList".equals(function))
    {
      DataResultSet list = new DataResultSet(new String[] {"PageName", "PageType", "PageTitle"});
      String[] files = new File(m_pageDir).list((d, f) -> f.endsWith(".hda"));
      Arrays.sort(files);
      for (String f : files)
      {
        DataBinder page = new DataBinder();
        ResourceUtils.serializeDataBinder(m_pageDir, f, page, false, true);
        Vector row = new Vector();
        row.add(f.substring(0, f.length() - 4));
        row.add(page.getLocal("PageType") == null ? "" : page.getLocal("PageType"));
        row.add(page.getLocal("PageTitle") == null ? "" : page.getLocal("PageTitle"));
        list.addRow(row);
      }
      binder.addResultSet("PageList", list);
    }
    else if ("GetPage".equals(function))
    {
      ResourceUtils.serializeDataBinder(m_pageDir, name.toLowerCase() + ".hda", binder, false, true);
    }
    else if ("SavePage".equals(function))
    {
      ResourceUtils.serializeDataBinder(m_pageDir, name.toLowerCase() + ".hda", binder, true, false);
    }
    else if ("DeletePage".equals(function))
    {
      new File(m_pageDir + name.toLowerCase() + ".hda").delete();
    }
    else
    {
      throw new ServiceException("!csPageHandlerUnknownFunction," + function);
    }
  }
}
