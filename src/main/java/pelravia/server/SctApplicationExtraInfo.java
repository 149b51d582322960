/*
 * Carries the extra values found for one filter event: calling product, event type, reference and
 * an optional field map result set, all set once in the constructor.
 */
package pelravia.server;

import zendatra.data.DataResultSet;

/**
* Holds the additional field values for a collected
* data event that are appended to the domain-level
* event object.
*/
public class SctApplicationExtraInfo
{

  /**
  * The constructor simply stores the passed values.
  */
  public SctApplicationExtraInfo(
      String callingProduct,
      String eventType,
      String reference,
      DataResultSet drsFieldMap )
  {
    // Values are stored as given; the field map is null when the event names none.
    m_callingProduct = callingProduct;
    m_eventType = eventType;
    m_reference = reference;
    m_drsFieldMap = drsFieldMap;
  }

  // idcVersionInfo( ) method to identify runtime class.
  public static Object idcVersionInfo(Object cinfo)
  {
      return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
  }

  // Member data...
  protected String m_callingProduct;
  protected String m_eventType;
  protected String m_reference;
  protected DataResultSet m_drsFieldMap;

} // End class SctApplicationExtraInfo
