/*
 * The messages of the imaging REST operations, keyed by name, formatted with their arguments.
 */
package oracle.imaging.resources;

import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages are looked up by key in the array below; ResourceBundle.getBundle loads this class by
 * its fully qualified name as the base bundle for every locale.
 */
public class ApiMessages extends ListResourceBundle
{
  /**
   * Each pair is a key and a MessageFormat pattern whose {n} takes the n-th argument, so
   * DOCUMENT_VERSION_NOT_FOUND with ("42", "3") reads "Version 3 of document 42 was not found." A
   * literal apostrophe in a new pattern must be written as two, since MessageFormat treats one as
   * a quote.
   */
  private static final Object[][] contents = {
    {"OPERATION_SUCCESSFULL", "{0} operation successful."},
    {"NO_MATCHING_DEFINITIONS", "No matching definitions were found."},
    {"DEFINITION_NOT_FOUND", "The requested {0} definition was not found."},
    {"DEFINITION_CREATE_FAILURE_MESSAGE", "The {0} definition could not be created."},
    {"DOCUMENT_NOT_FOUND", "Document {0} was not found."},
    {"DOCUMENT_VERSION_NOT_FOUND", "Version {1} of document {0} was not found."},
    {"SUPPORTINGCONTENT_KEY_NOT_FOUND", "Document {0} has no supporting content {1}."},
    {"ACCOUNT_NOT_AUTHORIZED", "User {0} is not authorized for this operation."},
    {"INVALID_QUERY_ATTRIBUTE", "Invalid value {0} for query attribute {1}."},
    {"INVALID_QUERY_OPERATOR", "Invalid query operator {0}."},
    {"INVALID_EXPAND_PARAMETER", "Invalid expand parameter {0}."},
    {"UNABLE_TO_PARSE_INTEGER_PARAMETER", "Unable to parse integer parameter {0}."},
    {"JSON_PARSING_ERROR", "The request body could not be parsed."},
    {"QUERY_PARAMETER_PARSE_ERROR", "The query parameter could not be parsed:"},
    {"INVALID_QUERY_PARAMETER", "Invalid query parameter {0}."},
    {"INVALID_URL_PARAMETER", "Invalid value {0} for parameter {1}."},
    {"UNABLE_TO_PARSE_LONG_PARAMETER", "Unable to parse long parameter {0}: {1}."},
    {"DOCUMENT_UPLOADED_WITH_TOKEN", "Document uploaded with token {0}."},
    {"BAD_REQUEST_TITLE", "Bad Request"},
    {"UNAUTHORIZED_TITLE", "Unauthorized"},
    {"FORBIDDEN_TITLE", "Forbidden"},
    {"NOT_FOUND_TITLE", "Not Found"},
    {"CONFLICT_TITLE", "Conflict"},
    {"PRECONDITION_FAILED_TITLE", "Precondition Failed"},
    {"INTERNAL_SERVER_ERROR_TITLE", "Internal Server Error"},
    {"SERVICE_UNAVAILABLE_TITLE", "Service Unavailable"},
    {"CAUSED_BY_TITLE", "Caused by"}
  };

  @Override
  protected Object[][] getContents()
  {
    // ListResourceBundle builds its key table from this array on the first lookup.
    return contents;
  }

  public static String getMessage(Locale locale, String key, Object... args)
  {
    // A null locale falls back to the JVM default; an unknown key throws MissingResourceException.
    ResourceBundle rb = ResourceBundle.getBundle(ApiMessages.class.getName(), locale == null ? Locale.getDefault() : locale);
    // Null args become no arguments, so placeholders print as written ("Document {0} was not
    // found."). Numeric arguments follow the locale: an Integer 1234 under an English locale
    // prints as "1,234".
    return new MessageFormat(rb.getString(key), locale).format(args == null ? new Object[0] : args);
  }
}
