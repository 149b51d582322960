/*
 * Builds a search's condition tree from the builder's rows: each row is its open parentheses, its
 * condition, its close parentheses and the conjunction to the next row. AND binds before OR, equal
 * operators join from the left, and a group the user put in parentheses is marked to show them
 * again. The last row's conjunction joins nothing and is left out.
 */
package oracle.imaging.ui.search;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import oracle.imaging.Search;

public class SearchTreeBuilder {
    private List<Object> tokens;
    private int position;

    public Search.Node buildSearchTree(Iterator<SearchBuilderCondition> rows) {
        tokens = new ArrayList<Object>();
        Search.Operator conjunction = null;
        int depth = 0;
        while (rows.hasNext()) {
            SearchBuilderCondition row = rows.next();
            if (conjunction != null) {
                tokens.add(conjunction);
            }
            for (int i = 0; i < row.getOpenParen(); i++) {
                tokens.add("(");
                depth++;
            }
            tokens.add(row.getCondition());
            for (int i = 0; i < row.getCloseParen(); i++) {
                if (depth > 0) {
                    tokens.add(")");
                    depth--;
                }
            }
            conjunction = row.getConjunction();
        }
        position = 0;
        return tokens.isEmpty() ? null : parse(Search.Operator.OR);
    }

    /** The operands joined by the operator, each of them the operands of the tighter AND (or one factor). */
    private Search.Node parse(Search.Operator operator) {
        Search.Node node = (operator == Search.Operator.OR) ? parse(Search.Operator.AND) : parseFactor();
        while (position < tokens.size() && tokens.get(position) == operator) {
            position++;
            Search.Node right = (operator == Search.Operator.OR) ? parse(Search.Operator.AND) : parseFactor();
            node = new Search.Conjunction(operator, node, right);
        }
        return node;
    }

    private Search.Node parseFactor() {
        Object token = tokens.get(position++);
        if ("(".equals(token)) {
            Search.Node group = parse(Search.Operator.OR);
            if (position < tokens.size() && ")".equals(tokens.get(position))) {
                position++;
            }
            group.setAlwaysDisplayParentheses(true);
            return group;
        }
        return (Search.Node)token;
    }
}
