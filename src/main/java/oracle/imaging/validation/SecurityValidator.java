/*
 * Checks a security list: it has an entry, each entry names its member's name and type, and no
 * member appears twice.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.imaging.BaseSecurity;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;

/**
 * Needs no context: the list alone is checked, with each entry's errors gathered into one
 * exception.
 */
public class SecurityValidator extends Validator.SimpleValidator<List<? extends BaseSecurity>>
{
  @Override
  public void validate(List<? extends BaseSecurity> value) throws ValidationException
  {
    // A null or empty list throws at once, before any entry is read.
    if (value == null || value.isEmpty())
    {
      throw newValidationException("VM-04001", SessionContext.getUserLocale());
    }
    List<ValidationError> errors = new ArrayList<ValidationError>();
    Set<String> seen = new HashSet<String>();
    for (BaseSecurity entry : value)
    {
      // Each entry adds at most one error: the first rule it breaks.
      if (entry == null)
      {
        errors.add(newValidationError("VM-04008", SessionContext.getUserLocale()));
      }
      else if (entry.getName() == null || entry.getName().trim().isEmpty())
      {
        // When the name is missing, the error chosen depends on whether the type is missing too;
        // if the type is known, its name goes into the message.
        errors.add(entry.getType() == null ? newValidationError("VM-04003", SessionContext.getUserLocale())
          : newValidationError("VM-04005", SessionContext.getUserLocale(), entry.getType().name()));
      }
      else if (entry.getType() == null)
      {
        errors.add(newValidationError("VM-04004", SessionContext.getUserLocale(), entry.getName()));
      }
      else if (!seen.add(entry.getType() + ":" + entry.getName().toLowerCase()))
      {
        errors.add(newValidationError("VM-04002", SessionContext.getUserLocale(), entry.getName(), entry.getType().name()));
      }
    }
    if (!errors.isEmpty())
    {
      throw new ValidationException(errors);
    }
  }
}
