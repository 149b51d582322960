/*
 * Regenerates the published filter pages. For every row of the ExtranetLookPublishedFilterPages
 * table it renders the EXTRANET_FILTER_PAGE template with that row's include name and writes the
 * output under the user publish cache directory. generateFilters runs the loop and builds up a
 * status message, while buildFilter renders one file.
 */
package cookielogin;

import zendatra.common.FileUtils;
import zendatra.common.IdcLocale;
import zendatra.common.LocaleResources;
import zendatra.common.LocaleUtils;
import zendatra.common.ParseSyntaxException;
import zendatra.common.ServiceException;
import zendatra.data.DataBinder;
import zendatra.data.DataException;
import zendatra.data.DataResultSet;
import zendatra.data.ResultSetUtils;
import zendatra.server.DataLoader;
import zendatra.server.DirectoryLocator;
import zendatra.server.PageMaker;
import zendatra.server.Service;
import zendatra.shared.SharedObjects;

import java.io.File;
import java.io.IOException;

public class FilterPageService extends Service
{
  public String m_generalTemplatePage = "EXTRANET_FILTER_PAGE";

  public void generateFilters()
    throws DataException, ServiceException
  {
    String status = this.m_binder.getLocal("StatusMessage");
    status = status == null ? "" : status;

    DataResultSet filterPages = SharedObjects.getTable("ExtranetLookPublishedFilterPages");

    if (filterPages == null)
    {
      throw new ServiceException("!csExtranetLookFilterPagesTableNotPresent");
    }
    // The template is checked into the page cache once before the loop, since every row renders
    // the same page.
    DataLoader.checkCachedPage(this.m_generalTemplatePage, this);

    filterPages.first();
    while (filterPages.isRowPresent())
    {
      boolean isError = false;
      String includeName = ResultSetUtils.getValue(filterPages, "includeName");
      String fileName = ResultSetUtils.getValue(filterPages, "fileName");
      String description = ResultSetUtils.getValue(filterPages, "description");

      // A failure on one row is caught so the remaining rows are still built.
      try
      {
        buildFilter(includeName, fileName);
      }
      catch (Exception e)
      {
        isError = true;
      }
      if (isError)
      {
      	// Each row's message is encoded with the previous status as its prefix, so the status
      	// grows into a chain covering every row.
      	status = LocaleUtils.encodeMessage("csFilterPageTemplateBuildError", status, includeName);
      }
      else
      {
        status = LocaleUtils.encodeMessage("csFilterPageSuccessMessage", status, description);
      }
      filterPages.next();
    }

    this.m_binder.putLocal("StatusMessageKey", status);
    this.m_binder.putLocal("StatusMessage", status);
  }

  public void buildFilter(String includeName, String fileName)
    throws DataException, ServiceException
  {
    String dataPath = DirectoryLocator.getUserPublishCacheDir();
    File filter = new File(dataPath, fileName);
    try
    {
      PageMaker pageMaker = new PageMaker();
      // The temporary binder, seeded from the shared environment, carries the include name into
      // the template; the service binder is given the same value.
      DataBinder tempBinder = new DataBinder(SharedObjects.getEnvironment());
      tempBinder.putLocal("extranetFilterInclude", includeName);
      this.m_binder.putLocal("extranetFilterInclude", includeName);
      IdcLocale locale = LocaleResources.getSystemLocale();
      String isoEncoding = FileUtils.m_isoSystemEncoding;
      // When a system ISO encoding is known, it is set as the page encoding on the locale object
      // obtained above before the page is built.
      if (isoEncoding != null)
      {
        locale.m_pageEncoding = isoEncoding;
      }
      pageMaker.buildPage(filter, this.m_generalTemplatePage, tempBinder, 
        this.m_pageMerger, this);
    }
    catch (ParseSyntaxException e)
    {
      createServiceException(e, LocaleUtils.encodeMessage(
        "csFilterPageTemplateBuildError", null, includeName));
    }
    catch (IOException e)
    {
      throw new DataException(LocaleUtils.encodeMessage(
        "syIOWriteFileError", e.getMessage()));
    }
  }

  public static Object idcVersionInfo(Object o)
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 98039 $";
  }
}
