/*
 * Joins two query expressions with AND or OR as an inner node of a parsed query tree, and renders
 * the node as query text.
 */
package oracle.imaging.rest.query;

public class LogicalExpression
    implements QueryExpression {
    private QueryExpression leftHand;
    private LogicalOperator operator;
    private QueryExpression rightHand;
    private String expressionString;
    
    public LogicalExpression(QueryExpression leftHand, LogicalOperator operator, QueryExpression rightHand) {
        this.leftHand = leftHand;
        this.operator = operator;
        this.rightHand = rightHand;
    }
    
    public QueryExpression getLeftHand() {
        return leftHand;
    }
    
    public LogicalOperator getOperator() {
        return operator;
    }

    public QueryExpression getRightHand() {
        return rightHand;
    }
    
    /**
     * Joins left, moniker and right with spaces, skips any null part and caches the result. No
     * parentheses are added around the sides, so (a and b) with OR c renders as a and b or c
     * unless a side is a GroupExpression.
     */
    public String toString() {
        if (expressionString == null) {
            StringBuilder builder = new StringBuilder();
            QueryExpression expression = getLeftHand();
            if (expression != null) {
                builder.append(expression.toString()).append(" ");
            }
            LogicalOperator operator = getOperator();
            if (operator != null) {
                builder.append(operator.getMoniker()).append(" ");
            }
            expression = getRightHand();
            if (expression != null) {
                builder.append(expression.toString());
            }
            expressionString = builder.toString();
        }
        return expressionString;
    }
}
