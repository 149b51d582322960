/*
 * Stand-in of the host server core: the base of a conversion format's handler; the conversion
 * calls prepareWebviewable once the web-viewable file of a revision is made.
 */
package zendatra.server.converter;

import zendatra.data.DataBinder;

public abstract class ConverterHandler
{
  protected DataBinder m_binder;

  public void init(DataBinder binder)
  {
    m_binder = binder;
  }

  public abstract void prepareWebviewable();
}
