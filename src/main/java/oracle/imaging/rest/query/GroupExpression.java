/*
 * Wraps one query expression in parentheses so that it renders, and nests, as a single unit inside
 * a larger expression.
 */
package oracle.imaging.rest.query;

public class GroupExpression
    implements QueryExpression {
    private QueryExpression expression;
    private String expressionString;
    
    public GroupExpression(QueryExpression expression) {
        this(false, expression);
    }
    
    public GroupExpression(boolean not, QueryExpression expression) {
        this.expression = expression;
    }
    
    public QueryExpression getExpression() {
        return expression;
    }
    
    /**
     * Computes the text once, and later calls reuse the cached result; a null inner expression
     * gives ().
     */
    public String toString() {
        if (expressionString == null) {
            StringBuilder builder = new StringBuilder();
            builder.append("(");
            QueryExpression expression = getExpression();
            if (expression != null) {
                builder.append(expression.toString());
            }
            builder.append(")");
            expressionString = builder.toString();
        }
        return expressionString;
    }
}
