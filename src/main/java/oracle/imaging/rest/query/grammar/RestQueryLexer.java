// Generated from RestQuery.g4 by ANTLR 4.13.2
package oracle.imaging.rest.query.grammar;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.*;
import org.antlr.v4.runtime.atn.*;
import org.antlr.v4.runtime.dfa.DFA;
import org.antlr.v4.runtime.misc.*;

@SuppressWarnings({"all", "warnings", "unchecked", "unused", "cast", "CheckReturnValue", "this-escape"})
public class RestQueryLexer extends Lexer {
	static { RuntimeMetaData.checkVersion("4.13.2", RuntimeMetaData.VERSION); }

	protected static final DFA[] _decisionToDFA;
	protected static final PredictionContextCache _sharedContextCache =
		new PredictionContextCache();
	public static final int
		T__0=1, T__1=2, AND=3, OR=4, EQ=5, NE=6, LT=7, GT=8, LE=9, GE=10, CO=11, 
		NC=12, SW=13, EW=14, BOOLEAN=15, NULL=16, STRING=17, DOUBLE=18, LONG=19, 
		ATTRNAME=20, WS=21;
	public static String[] channelNames = {
		"DEFAULT_TOKEN_CHANNEL", "HIDDEN"
	};

	public static String[] modeNames = {
		"DEFAULT_MODE"
	};

	private static String[] makeRuleNames() {
		return new String[] {
			"T__0", "T__1", "AND", "OR", "EQ", "NE", "LT", "GT", "LE", "GE", "CO", 
			"NC", "SW", "EW", "BOOLEAN", "NULL", "STRING", "DOUBLE", "LONG", "ATTRNAME", 
			"WS"
		};
	}
	public static final String[] ruleNames = makeRuleNames();

	private static String[] makeLiteralNames() {
		return new String[] {
			null, "'('", "')'", "'and'", "'or'", "'eq'", "'ne'", "'lt'", "'gt'", 
			"'le'", "'ge'", "'co'", "'nc'", "'sw'", "'ew'", null, "'null'"
		};
	}
	private static final String[] _LITERAL_NAMES = makeLiteralNames();
	private static String[] makeSymbolicNames() {
		return new String[] {
			null, null, null, "AND", "OR", "EQ", "NE", "LT", "GT", "LE", "GE", "CO", 
			"NC", "SW", "EW", "BOOLEAN", "NULL", "STRING", "DOUBLE", "LONG", "ATTRNAME", 
			"WS"
		};
	}
	private static final String[] _SYMBOLIC_NAMES = makeSymbolicNames();
	public static final Vocabulary VOCABULARY = new VocabularyImpl(_LITERAL_NAMES, _SYMBOLIC_NAMES);

	/**
	 * @deprecated Use {@link #VOCABULARY} instead.
	 */
	@Deprecated
	public static final String[] tokenNames;
	static {
		tokenNames = new String[_SYMBOLIC_NAMES.length];
		for (int i = 0; i < tokenNames.length; i++) {
			tokenNames[i] = VOCABULARY.getLiteralName(i);
			if (tokenNames[i] == null) {
				tokenNames[i] = VOCABULARY.getSymbolicName(i);
			}

			if (tokenNames[i] == null) {
				tokenNames[i] = "<INVALID>";
			}
		}
	}

	@Override
	@Deprecated
	public String[] getTokenNames() {
		return tokenNames;
	}

	@Override

	public Vocabulary getVocabulary() {
		return VOCABULARY;
	}


	public RestQueryLexer(CharStream input) {
		super(input);
		_interp = new LexerATNSimulator(this,_ATN,_decisionToDFA,_sharedContextCache);
	}

	@Override
	public String getGrammarFileName() { return "RestQuery.g4"; }

	@Override
	public String[] getRuleNames() { return ruleNames; }

	@Override
	public String getSerializedATN() { return _serializedATN; }

	@Override
	public String[] getChannelNames() { return channelNames; }

	@Override
	public String[] getModeNames() { return modeNames; }

	@Override
	public ATN getATN() { return _ATN; }

	public static final String _serializedATN =
		"\u0004\u0000\u0015\u0091\u0006\uffff\uffff\u0002\u0000\u0007\u0000\u0002"+
		"\u0001\u0007\u0001\u0002\u0002\u0007\u0002\u0002\u0003\u0007\u0003\u0002"+
		"\u0004\u0007\u0004\u0002\u0005\u0007\u0005\u0002\u0006\u0007\u0006\u0002"+
		"\u0007\u0007\u0007\u0002\b\u0007\b\u0002\t\u0007\t\u0002\n\u0007\n\u0002"+
		"\u000b\u0007\u000b\u0002\f\u0007\f\u0002\r\u0007\r\u0002\u000e\u0007\u000e"+
		"\u0002\u000f\u0007\u000f\u0002\u0010\u0007\u0010\u0002\u0011\u0007\u0011"+
		"\u0002\u0012\u0007\u0012\u0002\u0013\u0007\u0013\u0002\u0014\u0007\u0014"+
		"\u0001\u0000\u0001\u0000\u0001\u0001\u0001\u0001\u0001\u0002\u0001\u0002"+
		"\u0001\u0002\u0001\u0002\u0001\u0003\u0001\u0003\u0001\u0003\u0001\u0004"+
		"\u0001\u0004\u0001\u0004\u0001\u0005\u0001\u0005\u0001\u0005\u0001\u0006"+
		"\u0001\u0006\u0001\u0006\u0001\u0007\u0001\u0007\u0001\u0007\u0001\b\u0001"+
		"\b\u0001\b\u0001\t\u0001\t\u0001\t\u0001\n\u0001\n\u0001\n\u0001\u000b"+
		"\u0001\u000b\u0001\u000b\u0001\f\u0001\f\u0001\f\u0001\r\u0001\r\u0001"+
		"\r\u0001\u000e\u0001\u000e\u0001\u000e\u0001\u000e\u0001\u000e\u0001\u000e"+
		"\u0001\u000e\u0001\u000e\u0001\u000e\u0003\u000e^\b\u000e\u0001\u000f"+
		"\u0001\u000f\u0001\u000f\u0001\u000f\u0001\u000f\u0001\u0010\u0001\u0010"+
		"\u0005\u0010g\b\u0010\n\u0010\f\u0010j\t\u0010\u0001\u0010\u0001\u0010"+
		"\u0001\u0011\u0003\u0011o\b\u0011\u0001\u0011\u0004\u0011r\b\u0011\u000b"+
		"\u0011\f\u0011s\u0001\u0011\u0001\u0011\u0004\u0011x\b\u0011\u000b\u0011"+
		"\f\u0011y\u0001\u0012\u0003\u0012}\b\u0012\u0001\u0012\u0004\u0012\u0080"+
		"\b\u0012\u000b\u0012\f\u0012\u0081\u0001\u0013\u0001\u0013\u0005\u0013"+
		"\u0086\b\u0013\n\u0013\f\u0013\u0089\t\u0013\u0001\u0014\u0004\u0014\u008c"+
		"\b\u0014\u000b\u0014\f\u0014\u008d\u0001\u0014\u0001\u0014\u0000\u0000"+
		"\u0015\u0001\u0001\u0003\u0002\u0005\u0003\u0007\u0004\t\u0005\u000b\u0006"+
		"\r\u0007\u000f\b\u0011\t\u0013\n\u0015\u000b\u0017\f\u0019\r\u001b\u000e"+
		"\u001d\u000f\u001f\u0010!\u0011#\u0012%\u0013\'\u0014)\u0015\u0001\u0000"+
		"\u0014\u0002\u0000AAaa\u0002\u0000NNnn\u0002\u0000DDdd\u0002\u0000OOo"+
		"o\u0002\u0000RRrr\u0002\u0000EEee\u0002\u0000QQqq\u0002\u0000LLll\u0002"+
		"\u0000TTtt\u0002\u0000GGgg\u0002\u0000CCcc\u0002\u0000SSss\u0002\u0000"+
		"WWww\u0002\u0000UUuu\u0002\u0000FFff\u0001\u0000\"\"\u0001\u000009\u0003"+
		"\u0000AZ__az\u0005\u0000..09AZ__az\u0003\u0000\t\n\r\r  \u0099\u0000\u0001"+
		"\u0001\u0000\u0000\u0000\u0000\u0003\u0001\u0000\u0000\u0000\u0000\u0005"+
		"\u0001\u0000\u0000\u0000\u0000\u0007\u0001\u0000\u0000\u0000\u0000\t\u0001"+
		"\u0000\u0000\u0000\u0000\u000b\u0001\u0000\u0000\u0000\u0000\r\u0001\u0000"+
		"\u0000\u0000\u0000\u000f\u0001\u0000\u0000\u0000\u0000\u0011\u0001\u0000"+
		"\u0000\u0000\u0000\u0013\u0001\u0000\u0000\u0000\u0000\u0015\u0001\u0000"+
		"\u0000\u0000\u0000\u0017\u0001\u0000\u0000\u0000\u0000\u0019\u0001\u0000"+
		"\u0000\u0000\u0000\u001b\u0001\u0000\u0000\u0000\u0000\u001d\u0001\u0000"+
		"\u0000\u0000\u0000\u001f\u0001\u0000\u0000\u0000\u0000!\u0001\u0000\u0000"+
		"\u0000\u0000#\u0001\u0000\u0000\u0000\u0000%\u0001\u0000\u0000\u0000\u0000"+
		"\'\u0001\u0000\u0000\u0000\u0000)\u0001\u0000\u0000\u0000\u0001+\u0001"+
		"\u0000\u0000\u0000\u0003-\u0001\u0000\u0000\u0000\u0005/\u0001\u0000\u0000"+
		"\u0000\u00073\u0001\u0000\u0000\u0000\t6\u0001\u0000\u0000\u0000\u000b"+
		"9\u0001\u0000\u0000\u0000\r<\u0001\u0000\u0000\u0000\u000f?\u0001\u0000"+
		"\u0000\u0000\u0011B\u0001\u0000\u0000\u0000\u0013E\u0001\u0000\u0000\u0000"+
		"\u0015H\u0001\u0000\u0000\u0000\u0017K\u0001\u0000\u0000\u0000\u0019N"+
		"\u0001\u0000\u0000\u0000\u001bQ\u0001\u0000\u0000\u0000\u001d]\u0001\u0000"+
		"\u0000\u0000\u001f_\u0001\u0000\u0000\u0000!d\u0001\u0000\u0000\u0000"+
		"#n\u0001\u0000\u0000\u0000%|\u0001\u0000\u0000\u0000\'\u0083\u0001\u0000"+
		"\u0000\u0000)\u008b\u0001\u0000\u0000\u0000+,\u0005(\u0000\u0000,\u0002"+
		"\u0001\u0000\u0000\u0000-.\u0005)\u0000\u0000.\u0004\u0001\u0000\u0000"+
		"\u0000/0\u0007\u0000\u0000\u000001\u0007\u0001\u0000\u000012\u0007\u0002"+
		"\u0000\u00002\u0006\u0001\u0000\u0000\u000034\u0007\u0003\u0000\u0000"+
		"45\u0007\u0004\u0000\u00005\b\u0001\u0000\u0000\u000067\u0007\u0005\u0000"+
		"\u000078\u0007\u0006\u0000\u00008\n\u0001\u0000\u0000\u00009:\u0007\u0001"+
		"\u0000\u0000:;\u0007\u0005\u0000\u0000;\f\u0001\u0000\u0000\u0000<=\u0007"+
		"\u0007\u0000\u0000=>\u0007\b\u0000\u0000>\u000e\u0001\u0000\u0000\u0000"+
		"?@\u0007\t\u0000\u0000@A\u0007\b\u0000\u0000A\u0010\u0001\u0000\u0000"+
		"\u0000BC\u0007\u0007\u0000\u0000CD\u0007\u0005\u0000\u0000D\u0012\u0001"+
		"\u0000\u0000\u0000EF\u0007\t\u0000\u0000FG\u0007\u0005\u0000\u0000G\u0014"+
		"\u0001\u0000\u0000\u0000HI\u0007\n\u0000\u0000IJ\u0007\u0003\u0000\u0000"+
		"J\u0016\u0001\u0000\u0000\u0000KL\u0007\u0001\u0000\u0000LM\u0007\n\u0000"+
		"\u0000M\u0018\u0001\u0000\u0000\u0000NO\u0007\u000b\u0000\u0000OP\u0007"+
		"\f\u0000\u0000P\u001a\u0001\u0000\u0000\u0000QR\u0007\u0005\u0000\u0000"+
		"RS\u0007\f\u0000\u0000S\u001c\u0001\u0000\u0000\u0000TU\u0007\b\u0000"+
		"\u0000UV\u0007\u0004\u0000\u0000VW\u0007\r\u0000\u0000W^\u0007\u0005\u0000"+
		"\u0000XY\u0007\u000e\u0000\u0000YZ\u0007\u0000\u0000\u0000Z[\u0007\u0007"+
		"\u0000\u0000[\\\u0007\u000b\u0000\u0000\\^\u0007\u0005\u0000\u0000]T\u0001"+
		"\u0000\u0000\u0000]X\u0001\u0000\u0000\u0000^\u001e\u0001\u0000\u0000"+
		"\u0000_`\u0007\u0001\u0000\u0000`a\u0007\r\u0000\u0000ab\u0007\u0007\u0000"+
		"\u0000bc\u0007\u0007\u0000\u0000c \u0001\u0000\u0000\u0000dh\u0005\"\u0000"+
		"\u0000eg\b\u000f\u0000\u0000fe\u0001\u0000\u0000\u0000gj\u0001\u0000\u0000"+
		"\u0000hf\u0001\u0000\u0000\u0000hi\u0001\u0000\u0000\u0000ik\u0001\u0000"+
		"\u0000\u0000jh\u0001\u0000\u0000\u0000kl\u0005\"\u0000\u0000l\"\u0001"+
		"\u0000\u0000\u0000mo\u0005-\u0000\u0000nm\u0001\u0000\u0000\u0000no\u0001"+
		"\u0000\u0000\u0000oq\u0001\u0000\u0000\u0000pr\u0007\u0010\u0000\u0000"+
		"qp\u0001\u0000\u0000\u0000rs\u0001\u0000\u0000\u0000sq\u0001\u0000\u0000"+
		"\u0000st\u0001\u0000\u0000\u0000tu\u0001\u0000\u0000\u0000uw\u0005.\u0000"+
		"\u0000vx\u0007\u0010\u0000\u0000wv\u0001\u0000\u0000\u0000xy\u0001\u0000"+
		"\u0000\u0000yw\u0001\u0000\u0000\u0000yz\u0001\u0000\u0000\u0000z$\u0001"+
		"\u0000\u0000\u0000{}\u0005-\u0000\u0000|{\u0001\u0000\u0000\u0000|}\u0001"+
		"\u0000\u0000\u0000}\u007f\u0001\u0000\u0000\u0000~\u0080\u0007\u0010\u0000"+
		"\u0000\u007f~\u0001\u0000\u0000\u0000\u0080\u0081\u0001\u0000\u0000\u0000"+
		"\u0081\u007f\u0001\u0000\u0000\u0000\u0081\u0082\u0001\u0000\u0000\u0000"+
		"\u0082&\u0001\u0000\u0000\u0000\u0083\u0087\u0007\u0011\u0000\u0000\u0084"+
		"\u0086\u0007\u0012\u0000\u0000\u0085\u0084\u0001\u0000\u0000\u0000\u0086"+
		"\u0089\u0001\u0000\u0000\u0000\u0087\u0085\u0001\u0000\u0000\u0000\u0087"+
		"\u0088\u0001\u0000\u0000\u0000\u0088(\u0001\u0000\u0000\u0000\u0089\u0087"+
		"\u0001\u0000\u0000\u0000\u008a\u008c\u0007\u0013\u0000\u0000\u008b\u008a"+
		"\u0001\u0000\u0000\u0000\u008c\u008d\u0001\u0000\u0000\u0000\u008d\u008b"+
		"\u0001\u0000\u0000\u0000\u008d\u008e\u0001\u0000\u0000\u0000\u008e\u008f"+
		"\u0001\u0000\u0000\u0000\u008f\u0090\u0006\u0014\u0000\u0000\u0090*\u0001"+
		"\u0000\u0000\u0000\n\u0000]hnsy|\u0081\u0087\u008d\u0001\u0006\u0000\u0000";
	public static final ATN _ATN =
		new ATNDeserializer().deserialize(_serializedATN.toCharArray());
	static {
		_decisionToDFA = new DFA[_ATN.getNumberOfDecisions()];
		for (int i = 0; i < _ATN.getNumberOfDecisions(); i++) {
			_decisionToDFA[i] = new DFA(_ATN.getDecisionState(i), i);
		}
	}
}