/* Stand-in of the host server core: the outcome of making a revision's web-viewable file, for one request. */
package zendatra.server;

import zendatra.common.ExecutionContext;
import zendatra.data.DataBinder;

public class WebViewableConverterOutput
{
  public DataBinder m_binder;
  public ExecutionContext m_cxt;
  /** Whether the conversion is a resubmission of an earlier one. */
  public boolean m_isResubmit;
  /** The revision's processing state after the conversion (dProcessingState: Y done, I incomplete). */
  public String m_processingState = "Y";

  public void init(DataBinder binder, ExecutionContext cxt, boolean isWebViewable, boolean isResubmit,
    boolean isFromService, Object options)
  {
    m_binder = binder;
    m_cxt = cxt;
    m_isResubmit = isResubmit;
  }
}
