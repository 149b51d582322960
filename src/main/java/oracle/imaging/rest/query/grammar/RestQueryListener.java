/*
 * Declares an enter and an exit callback for each kind of node in a parsed REST query, from the
 * whole query down to expressions, attribute names, typed literal values and operators. A walker
 * calls enter on reaching a node and exit after its children, so implementations can build results
 * bottom-up in the exit calls.
 */
package oracle.imaging.rest.query.grammar;

import org.antlr.v4.runtime.tree.ParseTreeListener;

public interface RestQueryListener extends ParseTreeListener{
    void enterQuery(RestQueryParser.QueryContext ctx);

    void exitQuery(RestQueryParser.QueryContext ctx);

    /**
     * The pairs nest: a group's exit runs only after every callback for the expressions inside it
     * has run.
     */
    void enterGroupExp(RestQueryParser.GroupExpContext ctx);

    void exitGroupExp(RestQueryParser.GroupExpContext ctx);

    void enterConditionalExp(RestQueryParser.ConditionalExpContext ctx);

    void exitConditionalExp(RestQueryParser.ConditionalExpContext ctx);

    void enterLogicalExp(RestQueryParser.LogicalExpContext ctx);

    void exitLogicalExp(RestQueryParser.LogicalExpContext ctx);

    void enterAttrname(RestQueryParser.AttrnameContext ctx);

    void exitAttrname(RestQueryParser.AttrnameContext ctx);

    void enterBoolean(RestQueryParser.BooleanContext ctx);

    void exitBoolean(RestQueryParser.BooleanContext ctx);

    void enterNull(RestQueryParser.NullContext ctx);

    void exitNull(RestQueryParser.NullContext ctx);

    void enterString(RestQueryParser.StringContext ctx);

    void exitString(RestQueryParser.StringContext ctx);

    void enterDouble(RestQueryParser.DoubleContext ctx);

    void exitDouble(RestQueryParser.DoubleContext ctx);

    void enterLong(RestQueryParser.LongContext ctx);

    void exitLong(RestQueryParser.LongContext ctx);

    void enterConditionalOperator(RestQueryParser.ConditionalOperatorContext ctx);

    void exitConditionalOperator(RestQueryParser.ConditionalOperatorContext ctx);

    void enterLogicalOperator(RestQueryParser.LogicalOperatorContext ctx);

    void exitLogicalOperator(RestQueryParser.LogicalOperatorContext ctx);
}
