/* Stand-in of the host server core: builds the SQL clauses that limit a query to what a user may see. */
package zendatra.server;

import zendatra.common.IdcStringBuilder;

public class DocumentAccessSecurity
{
  /** Joins the next element to what the clause holds with the conjunction (AND, OR). */
  public void buildClauseConjunction(String clauseType, String conjunction, IdcStringBuilder clause)
  {
    if (clause.length() > 0)
    {
      clause.append(' ').append(conjunction).append(' ');
    }
  }

  /** Appends "field op 'value'"; a LIKE looks for the value anywhere, unless it is a prefix match. */
  public void buildClauseElement(String clauseType, String field, String op, String value,
    boolean isPrefix, IdcStringBuilder clause)
  {
    String v = value.replace("'", "''");
    if (op.trim().equalsIgnoreCase("like"))
    {
      v = (isPrefix ? "" : "%") + v + "%";
    }
    clause.append(field).append(' ').append(op.trim()).append(" '").append(v).append('\'');
  }
}
