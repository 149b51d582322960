/*
 * Implements every RestQueryListener callback, and the ParseTreeListener ones for every rule,
 * terminal and error node, as methods that do nothing. A listener that needs only some query nodes
 * can extend this class and override just those. A parse tree walker then calls enter before and
 * exit after each node's children, and the other calls fall through to these no-ops.
 */
package oracle.imaging.rest.query.grammar;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Listener with empty implementations of every callback.
 */
public class RestQueryBaseListener implements RestQueryListener {

    /**
     * Each query-node pair below is empty, so a subclass gets no effect for any node it does not
     * override.
     */
    @Override
    public void enterQuery(RestQueryParser.QueryContext ctx) {}

    @Override
    public void exitQuery(RestQueryParser.QueryContext ctx) {}

    @Override
    public void enterGroupExp(RestQueryParser.GroupExpContext ctx) {}

    @Override
    public void exitGroupExp(RestQueryParser.GroupExpContext ctx) {}

    @Override
    public void enterConditionalExp(RestQueryParser.ConditionalExpContext ctx) {}

    @Override
    public void exitConditionalExp(RestQueryParser.ConditionalExpContext ctx) {}

    @Override
    public void enterLogicalExp(RestQueryParser.LogicalExpContext ctx) {}

    @Override
    public void exitLogicalExp(RestQueryParser.LogicalExpContext ctx) {}

    @Override
    public void enterAttrname(RestQueryParser.AttrnameContext ctx) {}

    @Override
    public void exitAttrname(RestQueryParser.AttrnameContext ctx) {}

    @Override
    public void enterBoolean(RestQueryParser.BooleanContext ctx) {}

    @Override
    public void exitBoolean(RestQueryParser.BooleanContext ctx) {}

    @Override
    public void enterNull(RestQueryParser.NullContext ctx) {}

    @Override
    public void exitNull(RestQueryParser.NullContext ctx) {}

    @Override
    public void enterString(RestQueryParser.StringContext ctx) {}

    @Override
    public void exitString(RestQueryParser.StringContext ctx) {}

    @Override
    public void enterDouble(RestQueryParser.DoubleContext ctx) {}

    @Override
    public void exitDouble(RestQueryParser.DoubleContext ctx) {}

    @Override
    public void enterLong(RestQueryParser.LongContext ctx) {}

    @Override
    public void exitLong(RestQueryParser.LongContext ctx) {}

    @Override
    public void enterConditionalOperator(RestQueryParser.ConditionalOperatorContext ctx) {}

    @Override
    public void exitConditionalOperator(RestQueryParser.ConditionalOperatorContext ctx) {}

    @Override
    public void enterLogicalOperator(RestQueryParser.LogicalOperatorContext ctx) {}

    @Override
    public void exitLogicalOperator(RestQueryParser.LogicalOperatorContext ctx) {}

    /**
     * The walker calls this before the rule-specific enter callback, and calls exitEveryRule after
     * the rule-specific exit.
     */
    @Override
    public void enterEveryRule(ParserRuleContext ctx) {}

    @Override
    public void exitEveryRule(ParserRuleContext ctx) {}

    /**
     * Leaf tokens of the tree arrive here, one call per token, rather than through the rule
     * callbacks.
     */
    @Override
    public void visitTerminal(TerminalNode node) {}

    /**
     * Nodes the parser inserted while recovering from a syntax error arrive here, and the default
     * ignores them.
     */
    @Override
    public void visitErrorNode(ErrorNode node) {}

}
