/*
 * Checks the name and description of a definition: a name is given, is not blank, holds no tab,
 * newline or carriage return and is at most 80 characters; a description is at most 240.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import oracle.imaging.Definition;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;

public class DefinitionValidator extends Validator.ContextValidator<Definition, DefinitionValidator.Context>
{
  public static final int MAX_NAME_LENGTH = 80;
  public static final int MAX_DESCRIPTION_LENGTH = 240;

  /** The sections of the definition that a call sets, and so must be valid. */
  public static class Context
  {
    protected EnumSet<?> sectionSet;

    public Context(EnumSet<?> sectionSet)
    {
      this.sectionSet = sectionSet;
    }

    public Context(Enum<?> section)
    {
      this.sectionSet = enumSetOf(section);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static EnumSet<?> enumSetOf(Enum section)
    {
      return EnumSet.of(section);
    }

    boolean hasSection(String name)
    {
      for (Object o : sectionSet)
      {
        if (((Enum<?>) o).name().equals(name))
        {
          return true;
        }
      }
      return false;
    }
  }

  @Override
  public void validate(Definition value, Context context) throws ValidationException
  {
    if (!context.hasSection("NAME"))
    {
      return;
    }
    List<ValidationError> errors = new ArrayList<ValidationError>();
    String name = value.getName();
    if (name == null || name.trim().isEmpty())
    {
      errors.add(newValidationError("VM-07002", SessionContext.getUserLocale()));
    }
    else
    {
      if (name.indexOf('\t') >= 0 || name.indexOf('\n') >= 0 || name.indexOf('\r') >= 0)
      {
        errors.add(newValidationError("VM-07001", SessionContext.getUserLocale()));
      }
      if (name.length() > MAX_NAME_LENGTH)
      {
        errors.add(newValidationError("VM-07003", SessionContext.getUserLocale(), String.valueOf(MAX_NAME_LENGTH)));
      }
    }
    if (value.getDescription() != null && value.getDescription().length() > MAX_DESCRIPTION_LENGTH)
    {
      errors.add(newValidationError("VM-07005", SessionContext.getUserLocale(), String.valueOf(MAX_DESCRIPTION_LENGTH)));
    }
    if (!errors.isEmpty())
    {
      throw new ValidationException(errors);
    }
  }
}
