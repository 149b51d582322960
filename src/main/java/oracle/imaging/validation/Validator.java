/*
 * Provides the base for all validators plus static helpers that create a validator class
 * reflectively, run it, and either let its ValidationException propagate or fold its errors into a
 * caller-supplied list. The list-taking overloads let one caller run many validators in a row and
 * throw a single exception at the end; the others stop at the first failure. The remaining helpers
 * turn a validation code into localized message text and build ValidationError and
 * ValidationException instances from a code, locale and arguments.
 */
package oracle.imaging.validation;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.imaging.ImagingException;
import oracle.imaging.ValidationError;
import oracle.imaging.ValidationException;
import oracle.imaging.resources.ValidationMessages;

/**
 * Validation has 2 parts to it, validation exception and validation error. The validation exception
 * represents a top level exception with the associated error. The ValidationError represents the
 * underlying error. This allows a single exception to be thrown with mulitple errors.
 * <p/>
 * The Validation classes are broken into 2 groups: Simple and Context. Simple validators
 * only operate on the object being validated. Context require other information.
 */
public abstract class Validator {

    /**
     * Platform line separator, appended after every message by getErrorMessage(List).
     */
    public static final String NEWLINE = System.getProperty("line.separator");

    public static abstract class SimpleValidator<T> extends Validator {
        abstract public void validate(T value) throws ValidationException, ImagingException;
    }

    public static abstract class ContextValidator<T, C> extends Validator {
        abstract public void validate(T value, C context) throws ValidationException, ImagingException;
    }

    /**
     * A new validator instance is created on every call, so none carries state from one call to
     * the next; its ValidationException reaches the caller unchanged.
     */
    public static <T, V extends SimpleValidator> void validate(T value, Class<V> validatorClass) throws ImagingException {
        // Create instance of the classes passed in
        try {
            // Class.newInstance needs an accessible no-argument constructor; a validator class
            // without one fails here with a RuntimeException rather than a checked error.
            V validator = validatorClass.newInstance();
            validator.validate(value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        } catch (InstantiationException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
    }

    //To check for multiple  errors in validation,
    // if no validation error exists yet then save all the new errors.
    // if validation error info already exists then save only the new errors that are not already saved.
    public static <T, V extends SimpleValidator> void validate(T value, List<ValidationError> validationErrors, Class<V> validatorClass)
        throws ImagingException {
        // Create instance of the classes passed in
        try {
            V validator = validatorClass.newInstance();
            validator.validate(value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        } catch (InstantiationException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        } catch (ValidationException e) {
            // An empty list needs no comparison, so all incoming errors are appended at once.
            if (!validationErrors.isEmpty()) {
                List<ValidationError> listOfNewErrors = new ArrayList<ValidationError>();
                // Duplicates are judged by message text, not by code: if the list holds an error
                // reading M and the exception brings M and N, only N is added. Incoming errors are
                // compared only with those already in the list, not with each other.
                for (ValidationError newerror : e.getValidationErrors()) {
                    String newerrormsg = newerror.getMessage();
                    boolean alreadySaved = false;
                    for (ValidationError error : validationErrors) {
                        String errormsg = error.getMessage();
                        if (errormsg.equals(newerrormsg)) {
                            alreadySaved = true;
                            break;
                        }
                    }
                    if (!alreadySaved) {
                        listOfNewErrors.add(newerror);
                    }
                }
                validationErrors.addAll(listOfNewErrors);
            } else {
                validationErrors.addAll(e.getValidationErrors());
            }
        }
    }

    /**
     * Context form of the first overload: the context object goes straight to the validator, and
     * any ValidationException propagates.
     */
    public static <T, C, V extends ContextValidator> void validate(T value, C context, Class<V> validatorClass)
        throws ImagingException {
        // Create instance of the classes passed in
        try {
            V validator = validatorClass.newInstance();
            validator.validate(value, context);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        } catch (InstantiationException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        }
    }


    public static <T, C, V extends ContextValidator> void validate(T value, C context, List<ValidationError> validationErrors,
                                                                   Class<V> validatorClass) throws ImagingException {
        // Create instance of the classes passed in
        try {
            V validator = validatorClass.newInstance();
            validator.validate(value, context);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        } catch (InstantiationException e) {
            throw new RuntimeException("Coding Error: validator does not contain public no arg ctor");
        } catch (ValidationException e) {
            // Unlike the simple list overload, errors are appended without a duplicate check;
            // other ImagingExceptions are not caught and still propagate.
            validationErrors.addAll(e.getValidationErrors());
        }
    }

    public static String getErrorMessage(String validationCode, Locale locale, Object... args) {
        // The bundle is looked up on every call for the given locale, using the canonical class
        // name of ValidationMessages as its base name.
        ResourceBundle rb = ResourceBundle.getBundle(ValidationMessages.class.getCanonicalName(), locale);

        // Text passes through MessageFormat only when arguments are given, so a pattern containing
        // {0} with the argument PROPERTIES yields that text with PROPERTIES in place of {0}.
        // Without arguments the stored text is returned untouched, quotes and braces included.
        if (args != null && args.length > 0) {
            MessageFormat messageForm = new MessageFormat(rb.getString(validationCode), locale);
            return messageForm.format(args);
        }

        return rb.getString(validationCode);
    }

    public static String getErrorMessage(List<String> messages) {
        StringBuilder sb = new StringBuilder();

        for (String message : messages) {
            // Every message, the last included, is followed by NEWLINE; an empty list gives an
            // empty string.
            sb.append(message + NEWLINE);
        }

        return sb.toString();
    }

    public static ValidationError newValidationError(String validationCode, Locale locale, String... args) {

        // The code, locale and arguments are passed to ValidationError as given; no message text
        // is resolved here.
        return new ValidationError(validationCode, locale, args);
    }

    public static ValidationException newValidationException(String validationCode, Locale locale, String... args) {

        // Wraps a single error, which suits validators that stop at the first problem they find.
        ValidationError validationError = newValidationError(validationCode, locale, args);

        return new ValidationException(validationError);
    }
}
