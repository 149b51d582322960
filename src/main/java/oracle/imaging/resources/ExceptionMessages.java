/*
 * The bundle of the imaging services' exception messages, keyed by exception code (TCM-nnnnn).
 * Messages are not localized here: a code reads as itself. Every code is a system fault; a
 * validation failure is a validation fault.
 */
package oracle.imaging.resources;

import java.util.Collections;
import java.util.Enumeration;
import java.util.ResourceBundle;

import oracle.imaging.ImagingFaultType;

public class ExceptionMessages extends ResourceBundle
{
  @Override
  protected Object handleGetObject(String key)
  {
    return key;
  }

  @Override
  public Enumeration<String> getKeys()
  {
    return Collections.emptyEnumeration();
  }

  public static ImagingFaultType getFaultType(String code)
  {
    return "VALIDATION".equals(code) ? ImagingFaultType.VALIDATION : ImagingFaultType.SYSTEM;
  }
}
