/*
 * Holds the extra details recorded for one filtered service: calling product, event type,
 * reference and an optional field map result set, as built by SctServiceFilter.getServiceInfo.
 */
package pelravia.server;

import zendatra.data.DataResultSet;

public class SctServiceExtraInfo
{
  protected String m_callingProduct;
  protected String m_eventType;
  protected String m_reference;
  protected DataResultSet m_drsFieldMap;

  /**
   * Stores the given references as they are; drsFieldMap is null when the service has no field
   * map.
   */
  public SctServiceExtraInfo (String callingProduct, String eventType, String reference, DataResultSet drsFieldMap)
  {
    m_callingProduct = callingProduct;
    m_eventType = eventType;
    m_reference = reference;
    m_drsFieldMap = drsFieldMap;
  } // end of SctServiceExtraInfo() constructor

  static public Object idcVersionInfo( Object o )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 79461 $";
  } // end of idcVersionInfo( ) static method
  
 
} // end of class SctServiceExtraInfo
