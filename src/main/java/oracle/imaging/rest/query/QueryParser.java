/*
 * Parses the text of a REST query (the q parameter) into a query expression tree: the lexer and
 * parser generated from RestQuery.g4, their tree walked by QueryParserListener. Text the grammar
 * does not accept fails with QueryParseException.
 */
package oracle.imaging.rest.query;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.misc.ParseCancellationException;
import org.antlr.v4.runtime.tree.ParseTreeWalker;

import oracle.imaging.rest.query.grammar.RestQueryLexer;
import oracle.imaging.rest.query.grammar.RestQueryParser;

public class QueryParser {
    private final QueryParserListener listener = new QueryParserListener();

    private static final BaseErrorListener FAIL = new BaseErrorListener() {
        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line,
                                int charPositionInLine, String msg, RecognitionException e) {
            throw new ParseCancellationException(" (" + charPositionInLine + ") " + msg, e);
        }
    };

    public QueryExpression parse(String query) throws QueryParseException {
        RestQueryLexer lexer = new RestQueryLexer(CharStreams.fromString(query));
        lexer.removeErrorListeners();
        lexer.addErrorListener(FAIL);
        RestQueryParser parser = new RestQueryParser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(FAIL);
        try {
            RestQueryParser.QueryContext tree = parser.query();
            listener.reset();
            ParseTreeWalker.DEFAULT.walk(listener, tree);
            return listener.getExpression();
        } catch (ParseCancellationException e) {
            throw new QueryParseException(e.getMessage(), e.getCause());
        }
    }
}
