/*
 * What an ImagingException carries to its caller: the exception code, its fault type, the
 * localized message, an id tying it to its logged stack trace, and the details of its causes.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.resources.ExceptionMessages;

@XmlType(name = "ImagingFaultInfo", namespace = "http://imaging.oracle/")
@XmlAccessorType(XmlAccessType.FIELD)
public class ImagingFaultInfo implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String exceptionCode;
  private ImagingFaultType faultType;
  private String localizedErrorMessage;
  private String stackTraceId;
  private List<ImagingFaultDetail> faultDetails = new ArrayList<ImagingFaultDetail>();

  public ImagingFaultInfo()
  {
  }

  /** The fault type follows the code; each cause in the chain adds a detail. */
  public ImagingFaultInfo(String exceptionCode, Throwable cause)
  {
    this.exceptionCode = exceptionCode;
    this.faultType = ExceptionMessages.getFaultType(exceptionCode);
    for (Throwable t = cause; t != null; t = t.getCause())
    {
      faultDetails.add(new ImagingFaultDetail(t));
    }
  }

  public String getExceptionCode()
  {
    return exceptionCode;
  }

  /** The code without its prefix: "00021" for "TCM-00021". */
  public String getExceptionLabel()
  {
    return exceptionCode == null ? null : exceptionCode.substring(exceptionCode.indexOf('-') + 1);
  }

  public ImagingFaultType getFaultType()
  {
    return faultType;
  }

  public String getLocalizedErrorMessage()
  {
    return localizedErrorMessage;
  }

  public void setLocalizedErrorMessage(String localizedErrorMessage)
  {
    this.localizedErrorMessage = localizedErrorMessage;
  }

  public String getStackTraceId()
  {
    return stackTraceId;
  }

  public void setStackTraceId(String stackTraceId)
  {
    this.stackTraceId = stackTraceId;
  }

  public List<ImagingFaultDetail> getFaultDetails()
  {
    return faultDetails;
  }
}
