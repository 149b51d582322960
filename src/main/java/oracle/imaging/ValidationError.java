/*
 * One validation failure: its code and the message the code's pattern gives with its arguments.
 */
package oracle.imaging;

import java.io.Serializable;
import java.util.Locale;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

import oracle.imaging.validation.Validator;

/**
 * FIELD access lets JAXB bind code and message directly, so the class needs no setters.
 */
@XmlType(name = "ValidationError")
@XmlAccessorType(XmlAccessType.FIELD)
public class ValidationError implements Serializable
{
  private static final long serialVersionUID = 1L;

  private String code;
  private String message;

  public ValidationError()
  {
  }

  /**
   * The message is resolved once, here, in the locale given. Later reads return that text
   * unchanged. The cast passes the String arguments as the varargs array itself.
   */
  public ValidationError(String code, Locale locale, String... args)
  {
    this.code = code;
    this.message = Validator.getErrorMessage(code, locale, (Object[]) args);
  }

  public String getCode()
  {
    return code;
  }

  public String getMessage()
  {
    return message;
  }

  @Override
  public String toString()
  {
    // An error with code c and message m prints as "c: m".
    return code + ": " + message;
  }
}
