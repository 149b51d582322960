/*
 * Stand-in of the host server core's batch loader: the loader's window, here without a display of
 * its own. The loader enables its load button again when a load is done, reports its progress to
 * it and shows its errors through it (printed to the error stream).
 */
package zendatra.apputilities.batchloader;

import java.math.BigDecimal;
import javax.swing.JButton;
import zendatra.common.LocaleResources;

public class BatchLoaderFrame
{
  protected JButton m_loadBtn = new JButton("Load");

  public void dispose()
  {
  }

  public void reportProgress(int type, String msg, BigDecimal amtDone, BigDecimal max)
  {
    System.out.println(LocaleResources.localizeMessage(msg, null));
  }

  protected void displayBatchFileError(String msg)
  {
    System.err.println(LocaleResources.localizeMessage(msg, null));
  }

  protected void displayError(String msg)
  {
    System.err.println(LocaleResources.localizeMessage(msg, null));
  }
}
