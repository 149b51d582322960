/*
 * Represents one attribute comparison, such as name eq "x", as a leaf node of a parsed query, and
 * renders it back to query text.
 */
package oracle.imaging.rest.query;

public class ConditionalExpression
    implements QueryExpression {
    private String attribute;
    private ConditionalOperator operator;
    private Object value;
    private String expressionString;
    
    public ConditionalExpression(String attribute, ConditionalOperator operator, Object value) {
        this.attribute = attribute;
        this.operator = operator;
        this.value = value;
    }
    
    public String getAttribute() {
        return attribute;
    }
    
    public ConditionalOperator getOperator() {
        return operator;
    }
    
    public Object getValue() {
        return value;
    }
    
    /**
     * Builds the text once and caches it, which holds because the fields are never reassigned.
     * String values are quoted and other values go through String.valueOf, so attribute size with
     * GT and Long 5 gives size gt 5, and a null value gives size gt null.
     */
    public String toString() {
        if (expressionString == null) {
            StringBuilder builder = new StringBuilder();
            String attribute = getAttribute();
            if (attribute != null) {
                builder.append(attribute).append(" ");
            }
            ConditionalOperator operator = getOperator();
            if (operator != null) {
                builder.append(operator.getMoniker()).append(" ");
            }
            Object val = getValue();
            if (val instanceof String) {
                builder.append("\"").append(String.valueOf(val)).append("\"");
            } else {
                builder.append(String.valueOf(val));
            }
            expressionString = builder.toString();
        }
        return expressionString;
    }
}
