/* Builds a universal query expression of the content server: conditions joined by <AND>. */
package oracle.wcc.adf.model.util;

public final class UqlExpressionBuilder
{
  private final StringBuilder m_Expression = new StringBuilder();

  public UqlExpressionBuilder()
  {
  }

  /** Starts from an expression, if any. */
  public UqlExpressionBuilder(String expression)
  {
    if (expression != null)
    {
      m_Expression.append(expression);
    }
  }

  /** Adds a condition, joined to what stands by <AND>. */
  public UqlExpressionBuilder and(String condition)
  {
    if (m_Expression.length() > 0)
    {
      m_Expression.insert(0, "(").append(") <AND> (").append(condition).append(")");
    }
    else
    {
      m_Expression.append(condition);
    }
    return this;
  }

  /** The expression, or null when it is empty. */
  public String getUqlExpression()
  {
    return isEmpty() ? null : m_Expression.toString();
  }

  public boolean isEmpty()
  {
    return m_Expression.length() == 0;
  }

  /** The value as a literal: in backquotes, a backquote within doubled... as the server reads it. */
  public static String quoteLiteral(String value)
  {
    return "`" + (value == null ? "" : value.replace("`", "``")) + "`";
  }

  @Override
  public String toString()
  {
    return m_Expression.toString();
  }
}
