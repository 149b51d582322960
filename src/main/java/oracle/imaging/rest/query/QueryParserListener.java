/*
 * Rebuilds a query expression tree from an ANTLR parse tree walk, using only exit callbacks so
 * that children finish before their parent. Leaf callbacks store the attribute, operator and value
 * in fields, and exitConditionalExp turns them into a ConditionalExpression on the deque.
 * exitLogicalExp and exitGroupExp take built nodes off the deque and push the combined node back.
 * Call reset before reusing a listener for another walk, then read the root with getExpression.
 */
package oracle.imaging.rest.query;

import java.util.Deque;
import java.util.LinkedList;

import oracle.imaging.rest.query.grammar.RestQueryBaseListener;
import oracle.imaging.rest.query.grammar.RestQueryParser;

public class QueryParserListener
    extends RestQueryBaseListener {
    private String attribute;
    private ConditionalOperator conditionalOperator;
    private Object value;

    private Deque<QueryExpression> expressionQueue = new LinkedList<QueryExpression>();
    private Deque<LogicalOperator> operatorStack = new LinkedList<LogicalOperator>();

    public QueryParserListener() {
    }

    /**
     * Returns the head of the deque without removing it; element throws NoSuchElementException
     * when nothing was built.
     */
    public QueryExpression getExpression() {
        return expressionQueue.element();
    }
    
    public void reset() {
        attribute = null;
        conditionalOperator = null;
        value = null;
        expressionQueue.clear();
        operatorStack.clear();
    }

    public void exitGroupExp(RestQueryParser.GroupExpContext ctx) {
        GroupExpression groupExpression = new GroupExpression(expressionQueue.removeLast());
        expressionQueue.add(groupExpression);
    }

    public void exitConditionalExp(RestQueryParser.ConditionalExpContext ctx) {
        ConditionalExpression conditionalExpression = new ConditionalExpression(attribute, conditionalOperator, value);
        expressionQueue.addLast(conditionalExpression);

        // Clearing the parts stops values from this condition carrying into the next one.
        attribute = null;
        conditionalOperator = null;
        value = null;
    }

    /**
     * Takes the two entries at the tail of the deque, so for a eq 1 and b eq 2 the deque [a eq 1,
     * b eq 2] becomes the single entry a eq 1 and b eq 2.
     */
    public void exitLogicalExp(RestQueryParser.LogicalExpContext ctx) {
        QueryExpression right = expressionQueue.removeLast();
        LogicalExpression logicalExpression = 
            new LogicalExpression(expressionQueue.removeLast(), operatorStack.removeLast(), right);
        expressionQueue.addLast(logicalExpression);
    }

    public void exitAttrname(RestQueryParser.AttrnameContext ctx) {
        attribute = ctx.getText();
    }

    public void exitBoolean(RestQueryParser.BooleanContext ctx) {
        value = parseBoolean(ctx.getText());
    }

    public void exitDouble(RestQueryParser.DoubleContext ctx) {
        value = Double.parseDouble(ctx.getText());
    }

    public void exitString(RestQueryParser.StringContext ctx) {
        //FIXME this needs to support escaped quotes
        value = ctx.getText().replace("\"", "");
    }

    public void exitLong(RestQueryParser.LongContext ctx) {
        value = Long.parseLong(ctx.getText());
    }

    public void exitNull(RestQueryParser.NullContext ctx) {
        value = null;
    }

    public void exitConditionalOperator(RestQueryParser.ConditionalOperatorContext ctx) {
        conditionalOperator = ConditionalOperator.get(ctx.getText());
    }

    public void exitLogicalOperator(RestQueryParser.LogicalOperatorContext ctx) {
        operatorStack.addLast(LogicalOperator.get(ctx.getText()));
    }

    /**
     * Null or blank text gives FALSE; otherwise TRUE, YES, ON, T or Y in any case gives TRUE, and
     * anything else gives FALSE.
     */
    private static Boolean parseBoolean(String text) {
        Boolean value = Boolean.FALSE;
        if (text != null && (text=text.trim()).length() > 0) {
            String upper = text.toUpperCase();
            value = ( upper.equals("TRUE")
                    || upper.equals("YES")
                    || upper.equals("ON")
                    || upper.equals("T")
                    || upper.equals("Y")
            );
        }
        return value;
    }
}
