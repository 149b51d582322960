/*
 * Holds one pair of error code and message that ImagingException lists among its fault details,
 * built either from explicit values or from a Throwable. Field access lets JAXB bind the two
 * private fields directly under the imaging namespace. The public no-argument constructor is the
 * one JAXB needs when unmarshalling.
 */
package oracle.imaging;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * ImagingFaultDetail provides fault detail information, basically a key/value
 * pair, indicating the cause for an ImagingException. The key is used to
 * identify the cause, e.g. the fully qualified name of an exception class.
 * The value may either be a short message describing the cause or a value
 * corresponding to the cause.
 */
@XmlType( name = "ImagingFaultDetail", namespace = "http://imaging.oracle/" )
@XmlAccessorType( XmlAccessType.FIELD )
public class ImagingFaultDetail implements Serializable
{
  /**
   * Set explicitly so the serialized form does not depend on the computed default.
   */
  private static final long serialVersionUID = 1L;

  /**
   * For details built from a Throwable, this holds the fully qualified class name of that
   * Throwable.
   */
  private String errorCode; // Name of the error code
  private String errorMessage; // Associated short message (or error value)

  /**
   * Construct a new empty ImagingFaultDetail object.
   */
  public ImagingFaultDetail()
  {
  }

  /**
   * Construct a new ImagingFaultDetail
   *
   * @param errorCode
   *            Error code associated with this detail
   * @param errorMessage
   *            Error message (or value) associated with this detail
   */
  public ImagingFaultDetail( String errorCode, String errorMessage )
  {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  /**
   * Construct a new ImagingFaultDetail from an exception
   *
   * @param cause
   *            Exception from which to generate a FaultDetail
   */
  public ImagingFaultDetail( Throwable cause )
  {
    // cause must be non-null. Its getMessage may return null, which leaves errorMessage null.
    this.errorCode = cause.getClass().getName();
    this.errorMessage = cause.getMessage();
  }

  /**
   * Return the error code associated with this detail.
   */
  public String getErrorCode()
  {
    return this.errorCode;
  }

  /**
   * Return the error message associated with this detail.
   */
  public String getErrorMessage()
  {
    return this.errorMessage;
  }

  /**
   * Get a loggable or printable representation of this fault detail
   */
  public String toString()
  {
    final String msgFormat = "ErrorCode = %s, ErrorMessage = %s";

    // String.format prints a null value as the word null. For example, a detail built from an
    // IllegalStateException with no message reads "ErrorCode = java.lang.IllegalStateException,
    // ErrorMessage = null".
    return String.format( msgFormat, this.errorCode, this.errorMessage );
  }

  /**
   * Ignores its argument and returns the shared version string.
   */
  public static Object idcVersionInfo( Object obj )
  {
    return "releaseInfo=dev,releaseRevision=$Rev: 120175 $";
  }
}
