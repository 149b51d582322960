/*
 * A request that failed validation, with every error found. Its message lists the errors' messages,
 * one a line.
 */
package oracle.imaging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.ws.WebFault;

@WebFault(name = "ValidationFault")
public class ValidationException extends ImagingException
{
  private static final long serialVersionUID = 1L;

  private final List<ValidationError> validationErrors;

  public ValidationException(ValidationError validationError)
  {
    // Wraps the single error in an immutable one-element list. The other constructor then copies
    // it.
    this(Collections.singletonList(validationError));
  }

  public ValidationException(List<ValidationError> validationErrors)
  {
    // The message is built in a static method because super must run first. Every instance carries
    // fault info with code VALIDATION.
    super(message(validationErrors), new ImagingFaultInfo("VALIDATION", null));
    // Copies the caller's list into a new ArrayList, so later changes to that list leave these
    // errors unchanged.
    this.validationErrors = new ArrayList<ValidationError>(validationErrors);
  }

  private static String message(List<ValidationError> errors)
  {
    StringBuilder sb = new StringBuilder();
    for (ValidationError e : errors)
    {
      // Puts a newline only between messages. Errors "A" and "B" give "A\nB", and an empty list
      // gives "".
      if (sb.length() > 0)
      {
        sb.append('\n');
      }
      sb.append(e.getMessage());
    }
    return sb.toString();
  }

  public List<ValidationError> getValidationErrors()
  {
    return validationErrors;
  }
}
