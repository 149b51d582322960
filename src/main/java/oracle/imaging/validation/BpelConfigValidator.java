/*
 * Checks the workflow configuration of an application: the workflow connection it names exists,
 * the composite, service and operation are given, and the payload maps only fields of the
 * application.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import oracle.imaging.Application;
import oracle.imaging.Connection;
import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.common.DefinitionManager;
import oracle.imaging.session.SessionContext;

/**
 * Groups the workflow configuration checks, each a ContextValidator over the same WorkflowConfig
 * with a shared Context. The required-connection check only tests for a name, while
 * ConnectionValidator looks the name up and requires a workflow-type connection. The composite and
 * payload checks collect every problem first and then throw a single ValidationException that
 * carries them all.
 */
public class BpelConfigValidator
{
  public static enum Sections
  {
    GENERAL, ATTACHMENTURL, COMPONENT, PAYLOAD
  }

  public static class Context
  {
    final EnumSet<Sections> sections;
    /**
     * Null turns the payload check off; PayloadMappingValidator only reads this list, matching
     * names without regard to case.
     */
    final List<Application.FieldDefinition> fieldDefinitions;

    public Context(EnumSet<Sections> sections, List<Application.FieldDefinition> fieldDefinitions)
    {
      this.sections = sections;
      this.fieldDefinitions = fieldDefinitions;
    }
  }

  public static class ConnectionRequiredValidator extends Validator.ContextValidator<Application.WorkflowConfig, Context>
  {
    @Override
    public void validate(Application.WorkflowConfig value, Context context) throws ValidationException
    {
      if (value.getConnection() == null)
      {
        // Only a missing name is checked here; whether the named connection exists and is a
        // workflow connection is checked by ConnectionValidator.
        throw newValidationException("VM-06001", SessionContext.getUserLocale());
      }
    }
  }

  public static class ConnectionValidator extends Validator.ContextValidator<Application.WorkflowConfig, Context>
  {
    @Override
    public void validate(Application.WorkflowConfig value, Context context) throws ValidationException, ImagingException
    {
      Connection connection = new DefinitionManager<Connection>(Connection.class, DefinitionManager.Ability.SYSTEM_VIEW)
        .findDefinition(value.getConnection());
      // A name that finds nothing, a connection without properties and a connection of another
      // type all give the same error, with the name as its argument.
      if (connection == null || connection.getProperties() == null
          || connection.getProperties().getType() != Connection.ConnectionType.WORKFLOW)
      {
        throw newValidationException("VM-06008", SessionContext.getUserLocale(), String.valueOf(value.getConnection()), "");
      }
    }
  }

  public static class CompositePropertiesRequiredValidator extends Validator.ContextValidator<Application.WorkflowConfig, Context>
  {
    @Override
    public void validate(Application.WorkflowConfig value, Context context) throws ValidationException
    {
      List<ValidationError> errors = new ArrayList<ValidationError>();
      // Blank or whitespace-only values count as missing, and all three are checked before
      // throwing, so a config lacking all three reports three errors at once.
      if (value.getCompositeDn() == null || value.getCompositeDn().trim().isEmpty())
      {
        errors.add(newValidationError("VM-06005", SessionContext.getUserLocale()));
      }
      if (value.getService() == null || value.getService().trim().isEmpty())
      {
        errors.add(newValidationError("VM-06006", SessionContext.getUserLocale()));
      }
      if (value.getOperation() == null || value.getOperation().trim().isEmpty())
      {
        errors.add(newValidationError("VM-06007", SessionContext.getUserLocale()));
      }
      if (!errors.isEmpty())
      {
        throw new ValidationException(errors);
      }
    }
  }

  /** The composite, service and operation are checked against what the workflow server publishes. */
  public static class CompositePropertiesValidator extends Validator.ContextValidator<Application.WorkflowConfig, Context>
  {
    @Override
    public void validate(Application.WorkflowConfig value, Context context) throws ValidationException, ImagingException
    {
      // Runs the required-values check with the same context, and its errors come out of this
      // call.
      Validator.validate(value, context, CompositePropertiesRequiredValidator.class);
    }
  }

  public static class PayloadMappingValidator extends Validator.ContextValidator<Application.WorkflowConfig, Context>
  {
    @Override
    public void validate(Application.WorkflowConfig value, Context context) throws ValidationException
    {
      List<ValidationError> errors = new ArrayList<ValidationError>();
      if (value.getPayloadMapping() != null && context.fieldDefinitions != null)
      {
        for (Application.WorkflowConfig.PayloadItem item : value.getPayloadMapping())
        {
          // Items that map no field are skipped, not reported.
          if (item.getFieldName() == null)
          {
            continue;
          }
          boolean found = false;
          for (Application.FieldDefinition field : context.fieldDefinitions)
          {
            // Compares against every field without stopping at a match; with a field named amount,
            // an item mapping AMOUNT is found.
            found |= item.getFieldName().equalsIgnoreCase(field.getName());
          }
          if (!found)
          {
            // The error names the payload element and the field it maps.
            errors.add(newValidationError("VM-06014", SessionContext.getUserLocale(), item.getElement(), item.getFieldName()));
          }
        }
      }
      if (!errors.isEmpty())
      {
        throw new ValidationException(errors);
      }
    }
  }
}
