/*
 * Checks a connection: its name and, for the sections the call sets, its security and details. A
 * repository connection names the repository type UCM, a machine and a port from 1 to 65535; a
 * workflow connection names its front end address.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.List;

import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;

/**
 * Runs the connection checks as one pass: the definition's name and description first, then
 * details and security only when the call's section set includes them by name. Errors from each
 * delegated check go into one shared list, and a single ValidationException carries them all, so a
 * caller sees every problem at once.
 */
public class ConnectionValidator extends Validator.ContextValidator<Connection, ConnectionValidator.Context>
{
  public static class Context extends DefinitionValidator.Context
  {
    final Connection existing;

    public Context(Connection.SectionSet sectionSet, Connection existing)
    {
      // Keeps only the enum set, which hasSection matches by constant name.
      super(sectionSet.getEnumSet());
      this.existing = existing;
    }
  }

  /** Checks the details of a repository or workflow connection. */
  public static class ConnectionDetailsValidator extends Validator.ContextValidator<Connection, Context>
  {
    @Override
    public void validate(Connection value, Context context) throws ValidationException
    {
      List<ValidationError> errors = new ArrayList<ValidationError>();
      Connection.Details details = value.getDetails();
      // A connection without properties is checked as a repository connection.
      boolean workflow = value.getProperties() != null && value.getProperties().getType() == Connection.ConnectionType.WORKFLOW;
      if (workflow)
      {
        if (details == null || details.get("bpel.front.address") == null)
        {
          errors.add(newValidationError("VM-10013", SessionContext.getUserLocale()));
        }
      }
      else
      {
        // Case is ignored, so ucm passes; when details are missing, this check fails, and the
        // machine and port checks fail too.
        if (details == null || !"UCM".equalsIgnoreCase(details.get("repository.type")))
        {
          errors.add(newValidationError("VM-10014", SessionContext.getUserLocale()));
        }
        if (details == null || details.get("repository.machine") == null)
        {
          errors.add(newValidationError("VM-10002", SessionContext.getUserLocale()));
        }
        String port = details == null ? null : details.get("repository.port");
        if (port == null)
        {
          errors.add(newValidationError("VM-10003", SessionContext.getUserLocale()));
        }
        else if (!port.matches("\\d{1,5}") || Integer.parseInt(port) < 1 || Integer.parseInt(port) > 65535)
        {
          errors.add(newValidationError("VM-10004", SessionContext.getUserLocale(), "1", "65535"));
        }
      }
      if (!errors.isEmpty())
      {
        throw new ValidationException(errors);
      }
    }
  }

  @Override
  public void validate(Connection value, Context context) throws ValidationException, ImagingException
  {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    // Always runs; DefinitionValidator itself returns early unless the NAME section is set.
    Validator.validate(value, context, errors, DefinitionValidator.class);
    if (context.hasSection("DETAILS"))
    {
      Validator.validate(value, context, errors, ConnectionDetailsValidator.class);
    }
    if (context.hasSection("SECURITY"))
    {
      // Security is checked without the context.
      Validator.validate(value.getSecurity(), errors, SecurityValidator.class);
    }
    if (!errors.isEmpty())
    {
      throw new ValidationException(errors);
    }
  }
}
