/*
 * Checks the field values given for a document of an application: each names a field of the
 * application, no field is given twice, a text value fits the field's length, a value of a field
 * with a pick list is one of its items, and (when asked) every required field has a value.
 */
package oracle.imaging.validation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import oracle.imaging.Application;
import oracle.imaging.Document;
import oracle.imaging.FieldType;
import oracle.imaging.TypedValue;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.session.SessionContext;

/**
 * Checks each value against context.application's fields, collecting every error before throwing
 * once; the values list itself must not be null, as it is iterated directly.
 */
public class FieldValuesValidator extends Validator.ContextValidator<List<Document.FieldValue>, FieldValuesValidator.Context>
{
  public static class Context
  {
    final boolean checkRequired;
    final Application application;

    public Context(boolean checkRequired, Application application)
    {
      this.checkRequired = checkRequired;
      this.application = application;
    }
  }

  @Override
  public void validate(List<Document.FieldValue> values, Context context) throws ValidationException
  {
    List<ValidationError> errors = new ArrayList<ValidationError>();
    // Ids of the application fields matched so far. It catches a field given twice, and at the end
    // it shows which required fields were never given.
    Set<Long> given = new HashSet<Long>();
    for (Document.FieldValue value : values)
    {
      Application.FieldDefinition field = null;
      // A value matches on id, or on name ignoring case only when its id is 0; for example, id 0
      // with "amount" matches field "Amount". The loop does not stop at a match, so the last
      // matching definition wins.
      for (Application.FieldDefinition f : context.application.getFieldDefinitions())
      {
        if (f.getId() == value.getId() || (value.getId() == 0 && f.getName().equalsIgnoreCase(value.getName())))
        {
          field = f;
        }
      }
      // The value's own id is reported, which is 0 for a value matched by name.
      String id = String.valueOf(value.getId());
      if (field == null)
      {
        errors.add(newValidationError("VM-02001", SessionContext.getUserLocale(), id, value.getName()));
        // With no matching field there is nothing to check the value against, so the rest of the
        // checks are skipped.
        continue;
      }
      // A repeated field is reported, but its value still goes through the checks below.
      if (!given.add(field.getId()))
      {
        errors.add(newValidationError("VM-02002", SessionContext.getUserLocale(), id, field.getName()));
      }
      String text = value.getValue() == null ? null : value.getValue().toString();
      if (field.isRequired() && (text == null || text.isEmpty()))
      {
        errors.add(newValidationError("VM-02004", SessionContext.getUserLocale(), id, field.getName()));
      }
      // For example, a text field of length 10 rejects "hello world", which has 11 characters.
      if (text != null && field.getType() == FieldType.TEXT && text.length() > field.getLength())
      {
        errors.add(newValidationError("VM-01008", SessionContext.getUserLocale(), field.getName(), String.valueOf(field.getLength())));
      }
      // Only non-empty text is compared, and only against a non-empty pick list. The match is
      // exact on each item's toString, and null items never match.
      if (text != null && !text.isEmpty() && field.getPickList() != null && !field.getPickList().isEmpty())
      {
        boolean listed = false;
        for (TypedValue item : field.getPickList())
        {
          listed |= item != null && text.equals(item.toString());
        }
        if (!listed)
        {
          errors.add(newValidationError("VM-02005", SessionContext.getUserLocale(), text, id, field.getName()));
        }
      }
    }
    // This catches required fields missing from the list entirely; a required field given with
    // empty text was already reported above.
    if (context.checkRequired)
    {
      for (Application.FieldDefinition f : context.application.getFieldDefinitions())
      {
        if (f.isRequired() && !given.contains(f.getId()))
        {
          errors.add(newValidationError("VM-02003", SessionContext.getUserLocale(), String.valueOf(f.getId()), f.getName()));
        }
      }
    }
    if (!errors.isEmpty())
    {
      throw new ValidationException(errors);
    }
  }
}
