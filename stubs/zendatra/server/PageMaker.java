/*
 * Stand-in of the host server core: writes a page built from a template, the resource include
 * of that name (ResourceIncludes), merged with the binder.
 */
package zendatra.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import zendatra.common.ExecutionContext;
import zendatra.common.ParseSyntaxException;
import zendatra.data.DataBinder;

public class PageMaker
{
  public void buildPage(File file, String template, DataBinder binder, PageMerger merger, ExecutionContext cxt)
    throws IOException, ParseSyntaxException
  {
    PageMerger pageMerger = new PageMerger(binder, cxt);
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), pageMerger.evaluateResourceInclude(template).getBytes(StandardCharsets.UTF_8));
  }
}
