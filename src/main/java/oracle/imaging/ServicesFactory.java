/*
 * Gives the imaging services for one session.
 */
package oracle.imaging;

public interface ServicesFactory
{
  InputService getInputService() throws ImagingException;

  TicketService getTicketService() throws ImagingException;

  BatchService getBatchService() throws ImagingException;

  LocalDocumentService getDocumentService() throws ImagingException;

  PreferenceService getPreferenceService() throws ImagingException;

  LifecycleService getLifecycleService() throws ImagingException;
}
