/*
 * Checks a field definition: it is given, its name is a valid field name of at most 30
 * characters, it has a type, a text field's length is from 1 to 2000 and other fields have none, a
 * decimal's scale is from 1 to 15 and other fields have none, and its pick list has no empty or
 * repeated items.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.imaging.Application;
import oracle.imaging.FieldType;
import oracle.imaging.TypedValue;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.repository.RepositoryManager;
import oracle.imaging.session.SessionContext;

/**
 * Collects every problem with a definition into one list and throws them together in one
 * ValidationException, so the caller sees all failures at once. Only a null definition stops the
 * check at once.
 */
public class FieldDefinitionValidator extends Validator.ContextValidator<Application.FieldDefinition, FieldDefinitionValidator.Context>
{
  /**
   * Checked only after the name passes isValidFieldName, so an invalid name that is also long
   * yields one error, not two.
   */
  public static final int MAX_NAME_LENGTH = 30;
  /**
   * Upper bound of a text field's length, where 1 is the lower bound; for example, a text field
   * with length 0 or 2001 fails.
   */
  public static final int MAX_TEXT_LENGTH = 2000;

  public static class Context
  {
    final Application.FieldDefinition existing;
    final RepositoryManager repositoryManager;

    public Context(Application.FieldDefinition existing, RepositoryManager repositoryManager)
    {
      this.existing = existing;
      this.repositoryManager = repositoryManager;
    }
  }

  /** Names hold no tab, newline, carriage return or \ / : * ? " < > |, and end with no period. */
  static boolean isValidFieldName(String name)
  {
    // The trim is used only for the emptiness test, so "  " fails but " a " passes. The leading
    // and trailing .* are needed because matches tests the whole string. For example, "a/b" and
    // "ab." fail, while "a.b" passes.
    return name != null && !name.trim().isEmpty() && !name.matches(".*[\\t\\n\\r\\\\/:*?\"<>|].*") && !name.endsWith(".");
  }

  @Override
  public void validate(Application.FieldDefinition value, Context context) throws ValidationException
  {
    // A null definition throws at once, as none of the later checks could read it.
    if (value == null)
    {
      throw newValidationException("VM-01026", SessionContext.getUserLocale());
    }
    List<ValidationError> errors = new ArrayList<ValidationError>();
    String name = value.getName();
    if (!isValidFieldName(name))
    {
      errors.add(newValidationError("VM-02007", SessionContext.getUserLocale()));
    }
    else if (name.length() > MAX_NAME_LENGTH)
    {
      errors.add(newValidationError("VM-01039", SessionContext.getUserLocale(), name, String.valueOf(MAX_NAME_LENGTH)));
    }
    // With no type, neither the length rules nor the scale rules can be decided, so only the type
    // error is added.
    if (value.getType() == null)
    {
      errors.add(newValidationError("VM-01002", SessionContext.getUserLocale(), name));
    }
    else
    {
      if (value.getType() == FieldType.TEXT && (value.getLength() < 1 || value.getLength() > MAX_TEXT_LENGTH))
      {
        errors.add(newValidationError("VM-01003", SessionContext.getUserLocale(), name, "1", String.valueOf(MAX_TEXT_LENGTH)));
      }
      // Any type other than TEXT must leave length at 0; for example, a DECIMAL field with length
      // 10 fails here.
      if (value.getType() != FieldType.TEXT && value.getLength() != 0)
      {
        errors.add(newValidationError("VM-01031", SessionContext.getUserLocale(), name));
      }
      if (value.getType() == FieldType.DECIMAL && (value.getScale() < 1 || value.getScale() > 15))
      {
        errors.add(newValidationError("VM-01004", SessionContext.getUserLocale(), name));
      }
      // Any type other than DECIMAL must leave scale at 0; for example, a TEXT field with scale 2
      // fails here.
      if (value.getType() != FieldType.DECIMAL && value.getScale() != 0)
      {
        errors.add(newValidationError("VM-01030", SessionContext.getUserLocale(), name));
      }
    }
    // A null pick list is allowed and skipped.
    if (value.getPickList() != null)
    {
      Set<String> items = new HashSet<String>();
      for (TypedValue item : value.getPickList())
      {
        if (item == null || item.getValue() == null)
        {
          errors.add(newValidationError("VM-01015", SessionContext.getUserLocale()));
        }
        else if (value.isRequired() && item.toString().trim().isEmpty())
        {
          errors.add(newValidationError("VM-01034", SessionContext.getUserLocale()));
        }
        else if (!items.add(item.toString()))
        {
          errors.add(newValidationError("VM-01016", SessionContext.getUserLocale()));
        }
      }
    }
    if (!errors.isEmpty())
    {
      throw new ValidationException(errors);
    }
  }
}
