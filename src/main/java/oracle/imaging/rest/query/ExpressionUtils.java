/*
 * Joins a list of query expressions with one logical operator into a single expression.
 */
package oracle.imaging.rest.query;

import java.util.List;

public class ExpressionUtils {
    /**
     * Returns null for a null or empty list, and returns a single element unwrapped. Otherwise [a,
     * b, c] with AND nests as ((a and b) and c) inside a GroupExpression, which renders as (a and
     * b and c).
     */
    public static QueryExpression getExpression(List<QueryExpression> filters, LogicalOperator operator) {
        QueryExpression result = null;
        if (filters != null && filters.size() > 0) {
            if (filters.size() == 1) {
                result = filters.get(0);
            } else {
                //first 2 filters just come together as is

                QueryExpression left = filters.get(0);
                QueryExpression right = filters.get(1);

                LogicalExpression expression = new LogicalExpression(left, operator, right);
                
                //subsequent filters need to be organized left deep
                for (int i=2; i < filters.size(); i++) {
                    left = expression;
                    right = filters.get(i);
                    
                    expression = new LogicalExpression(left, operator, right);
                }

                //group the combined expression at the outer level
                result = new GroupExpression(expression);
            }
        }
        
        return result;
    }
}
