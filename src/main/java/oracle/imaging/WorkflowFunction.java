/*
 * A function that gives an element of a workflow payload its value when a document of an
 * application goes to the workflow (Application.WorkflowConfig.PayloadItem): a field of the
 * document, one of the document's or the system's own values, or a literal.
 */
package oracle.imaging;

import java.util.Locale;

public enum WorkflowFunction
{
  DOCUMENT_FIELDVALUE("DocumentFieldValue", "Document field value", FunctionType.ANY, true),
  DOCUMENT_ID("DocumentId", "Document ID", FunctionType.TEXT, false),
  APPLICATION_ID("ApplicationId", "Application ID", FunctionType.NUMBER, false),
  APPLICATION_NAME("ApplicationName", "Application name", FunctionType.TEXT, false),
  SUPPORTING_CONTENT("SupportingContent", "Supporting content URL", FunctionType.TEXT, true),
  CURRENT_DATE("CurrentDate", "Current date", FunctionType.DATE, false),
  CURRENT_USER("CurrentUser", "Current user", FunctionType.TEXT, false),
  BOOLEAN_TRUE("True", "True", FunctionType.BOOLEAN, false),
  BOOLEAN_FALSE("False", "False", FunctionType.BOOLEAN, false),
  FORMAT_VALUE("FormatValue", "Literal value", FunctionType.TEXT, true),
  POLICY_OVERRIDE("PolicyOverride", "Policy override", FunctionType.TEXT, true);

  /** The kind of value a function gives, and the payload (XML schema) types it can fill. */
  public enum FunctionType
  {
    TEXT, NUMBER, DECIMAL, DATE, BOOLEAN, ANY;

    /**
     * Whether a value of this kind fills a payload element of the XML schema type given ("string",
     * "int", "dateTime", ...; "complex" takes none); unless exact, a string takes any simple value.
     */
    public boolean mapsToPayloadType(String payloadType, boolean exact)
    {
      if (payloadType == null || "complex".equals(payloadType))
      {
        return false;
      }
      PayloadKind kind = PayloadKind.of(payloadType);
      if (this == ANY || this == kind.type)
      {
        return true;
      }
      if (kind.type == TEXT)
      {
        return !exact && this != BOOLEAN;
      }
      return kind.type == DECIMAL && this == NUMBER;
    }
  }

  private enum PayloadKind
  {
    STRING(FunctionType.TEXT), INTEGER(FunctionType.NUMBER), REAL(FunctionType.DECIMAL), TIME(FunctionType.DATE), FLAG(FunctionType.BOOLEAN);

    private final FunctionType type;

    PayloadKind(FunctionType type)
    {
      this.type = type;
    }

    static PayloadKind of(String xmlType)
    {
      String t = xmlType.substring(xmlType.indexOf(':') + 1);
      if (t.equals("boolean")) return FLAG;
      if (t.startsWith("date") || t.equals("time")) return TIME;
      if (t.equals("decimal") || t.equals("double") || t.equals("float")) return REAL;
      if (t.equals("int") || t.equals("integer") || t.equals("long") || t.equals("short") || t.endsWith("Integer")) return INTEGER;
      return STRING;
    }
  }

  private final String key;
  private final String label;
  private final FunctionType type;
  private final boolean valueRequired;

  WorkflowFunction(String key, String label, FunctionType type, boolean valueRequired)
  {
    this.key = key;
    this.label = label;
    this.type = type;
    this.valueRequired = valueRequired;
  }

  public String getKey()
  {
    return key;
  }

  /** The function's name as the administration shows it (the sources hold no translations). */
  public String getLabel(Locale locale)
  {
    return label;
  }

  public FunctionType getType()
  {
    return type;
  }

  /** Whether the function takes a value of its own (the field's name, the literal, ...). */
  public boolean isValueRequired()
  {
    return valueRequired;
  }

  /** The function of the key given, or null. */
  public static WorkflowFunction getWorkflowFunction(String key)
  {
    for (WorkflowFunction function : values())
    {
      if (function.key.equals(key))
      {
        return function;
      }
    }
    return null;
  }
}
