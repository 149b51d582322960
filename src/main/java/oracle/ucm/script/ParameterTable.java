/*
 * Builds a string-keyed parameter table from command-line style name=value arguments and from a
 * UTF-8 parameter file, storing each value in the Hashtable this class extends. Arguments are
 * always applied first with overwrite on, then file lines with overwrite off, so an argument wins
 * over the same name in the file. A name+=value entry turns the entry into a ParameterTableVector
 * that collects several values. The typed getters read back the first value, and getTokenList
 * splits a value into quoted or whitespace-separated tokens, with optional $$name substitution.
 */
package oracle.ucm.script;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Because this extends the raw Hashtable, callers can also put and get entries directly, bypassing
 * addValue and the key record.
 */
public class ParameterTable extends Hashtable {

   /**
    * The indicator that the entry should produce an empty String.
    */
    public static final String s_ExplicitEmptyStringIndicator = "<<>>";
        
   /**
    * The leading characters that indicate a line is commented.
    */
	private static final String s_CommentDelimiter = ";";

   /**
    * The trailing character that enables the current line to be continued onto
    * the next line.
    */
    private static final String s_ContinuationIndicator = "\\";

   /**
    * The leading characters that preface the name of a parameter whose value
    * is a parameter found elsewhere in the ParameterTable.
    */
    private static final String s_VariablePrefix = "$$";

    /**
     * Read at every getTokenList call, so setting it after construction takes effect at once.
     */
    private static final String ALLOW_SUBSTITUTIONS = "AllowSubstitutions";
    /**
     * Consulted only when the parameter file cannot be opened, before any file line is read, so it
     * can only come from the arguments.
     */
    private static final String EXIT_ON_ERROR       = "ExitOnError";
	
	/**
	 * Always this same object, set in the no-argument constructor that every constructor reaches,
	 * so every lookup and put goes through the inherited Hashtable.
	 */
	private Hashtable m_Hashtable;
    /**
     * Records each name once per put, in the order addHashtableEntry stored it, so a name that is
     * replaced or turned into a list appears more than once.
     */
    private Vector m_HashtableKeys = new Vector(10);

   /**
    * A Vector holding all String values connected with a key in the
    * ParameterTable. It is subclassed so that a Vector used as a continuation
    * of String objects can be readily identified as such when it is returned
    * from the Hashtable's get method.
    */
    final class ParameterTableVector extends Vector {
        /**
         * True when an argument started the list, with overwrite on; file lines then cannot append
         * to it, while further arguments still can.
         */
        boolean m_FileCannotExtend;

        private ParameterTableVector(boolean fileCannotExtend) {
           super();
           m_FileCannotExtend = fileCannotExtend;
        }
    }

    public ParameterTable() {
        super();
        m_Hashtable = this;
    }

   /**
    * Takes in an array of parameters to make up the initial parameterTable.
    * These can come from the command line.
    */
    public ParameterTable(String[] args) {
        // Each argument may be wrapped in double quotes; it is unwrapped, split at the first '='
        // and stored with overwrite on, so a later argument replaces an earlier one. Example:
        // {"a=1", "a=2"} leaves a as 2, while {"l+=x", "l+=y"} gives l the list [x, y].
        this();
        if (args != null) {
            int argsLength = args.length;
            boolean isConcat, shouldOverwrite = true;
            for (int i = 0; i < argsLength; i++) {
                String string = stripEnclosingQuotes(args[i]);
                String name  = getArgumentName(string);
                String svalue = getArgumentStringValue(string);
                isConcat = isArgumentConcatenation(string);
                addValue(name, svalue, isConcat, shouldOverwrite);
            }
        }
    }

   /**
    * Takes in a parameter file to create a parameterTable from the file.
    */
    public ParameterTable(String filename) {
        // The file name is stored under the key parameterfile like any argument and read back by
        // the two-argument constructor; an empty name is dropped by addValue, so no file is
        // opened.
        this(new String[] { "parameterfile=" + filename },
		     "parameterfile");
    }

   /**
    * Takes in an array of parameters to make up the initial parameterTable.
    * parameterFileParameter is the parameterName found in the array whose value
    * is a parameterfile file name. This is generally the array of parameters
    * that come from the command line.
    */
    public ParameterTable(String[] args, String parameterFileParameter) {
        this(args);
        // getString returns null when the parameter is absent or empty, and initParameterTable
        // then returns at once, leaving a table of arguments only.
        String filename = getString(parameterFileParameter);
        initParameterTable(filename);
    }

    public ParameterTable(String[] args, Reader r) {
        this(args);
        // Reads the lines after the arguments but never closes the reader; the caller keeps
        // ownership of it.
        initParameterTable(r);
    }

   /**
    * Initializes the m_Hashtable with the parameterfile whose name is passed
    * in.
    */
    protected void initParameterTable(String filename)
    {
        // A null name means no file was requested, which is not treated as an error.
        if (filename == null)
            return;

        InputStreamReader isr = null;
        try {
            FileInputStream fis = new FileInputStream(filename);
            // Decodes the file as UTF-8; either failure leaves isr null, and it is reported below
            // rather than thrown.
            isr = new InputStreamReader(fis, "UTF8");
        } catch (FileNotFoundException fnfe) {
        } catch (UnsupportedEncodingException uee) {
        }
        if (isr == null) { 
           System.err.println("the parameter file does not exist: " + filename);
           // When ExitOnError is absent or false, the missing file is only reported and the table
           // keeps its arguments.
           if (getBoolean(EXIT_ON_ERROR, false)) {
              throw new RuntimeException("Parameter file '" + filename
                 + "' does not exist");
           }
           return;
        }
        // The stream is closed once the read ends, however it ends; an exception while closing
        // is ignored.
        try {
           initParameterTable(isr);
        } finally {
           try {
              isr.close();
           } catch (IOException e) {
           }
        }
    }

   /**
    * Initializes m_Hashtable with values from reader.
    */
    private void initParameterTable(Reader reader) {
        BufferedReader buf = new BufferedReader(reader);
        String prevString = "";
        try {
            String string;
            // Each line is trimmed first, so indentation before ';' or spaces after a trailing
            // backslash do not matter.
            while ((string = buf.readLine()) != null || prevString.length() > 0) {
                string = (string == null) ? "" : string.trim();
				// A comment line between continued lines is skipped without ending the
				// continuation.
				if (string.startsWith(s_CommentDelimiter)) { // skip comments
				    continue;
				}
                if (string.endsWith(s_ContinuationIndicator)) { // form up one
                                                                //long string
                    int index = string.lastIndexOf(s_ContinuationIndicator);
                    prevString += string.substring(0, index) + " ";
                    continue;
                }
                string = prevString + string;
                prevString = "";
                // Quotes are stripped from the whole joined line, so a line "a=b c" stores b c
                // under a.
                string = stripEnclosingQuotes(string);
                if (string.length() <= 0) // skip blank lines
                    continue;
                String name  = getArgumentName(string);
                String value = getArgumentStringValue(string);
                boolean isConcat = isArgumentConcatenation(string);
                // File values never overwrite: a name already set by an argument or an earlier
                // file line keeps its first value.
                boolean shouldOverwrite = false;
                addValue(name, value, isConcat, shouldOverwrite);
            }
        }
         catch (IOException e) {
            // A read error stops parsing; lines read before it stay in the table.
            System.err.println("Error reading parameter file.");
        }
    }

   /**
    * @param name, String - The name of the parameter being requested
    * returns String
    */
    public String getString(String name) {
        // Empty values read as null by default, so an entry set to <<>> looks the same as a
        // missing one here.
        return getString(name, true);
    }

   /**
    * @param name, String - The name of the parameter being requested
    * @param returnNullIfEmpty, boolean - Indicates whether a null value is
    *                                     returned instead of a zero length
    *                                     value.
    * returns String
    */
    public String getString(String name, boolean returnNullIfEmpty) {
        String svalue = null;
        Object value;
        // For a list entry only the first element is returned; example: after a=x and a+=y,
        // getString for a gives x.
        value = m_Hashtable.get(name);
        if (value != null && value instanceof String) {
            svalue = (String) value;
        }
        else
        if (value != null && value instanceof Vector) {
            Vector v = (Vector) value;
            // Lists built by addValue always receive a value before anything can read them, so
            // index 0 exists for them.
            value = v.elementAt(0);
            if (value != null && value instanceof String) {
                svalue = (String) value;
            }
        }
		if (svalue != null  &&
		    svalue.length() == 0  &&
		    returnNullIfEmpty) 
		{
			svalue = null;
		}
        return svalue;
    }

   /**
    * Calls method getString and returns the value for the parameter if the
    * String that should be returned isn't null, otherwise, returns the
    * default_value.
    *
    * @param name, String - The name of the parameter being requested
    * @param defaultValue, String - The value if parameter isn't found
    * returns String
    */
    public String getString(String name, String defaultValue) {
        // Because getString(name) maps empty to null, an explicit empty value also yields
        // defaultValue.
        String s = getString(name);
        return s == null ? defaultValue : s;
    }
    
   /**
    * Retrieves a String[] of all the value Strings associated with
    * the parameter whose name is passed in.
    */
    public String[] getStrings(String name)  {
        String[] svalues = null;
        Object value;
        value = m_Hashtable.get(name);
        // A single String becomes a one-element array, and a list is copied into a new array, so
        // changing the result leaves the table unchanged; an absent name gives null.
        if (value != null && value instanceof String) {
            svalues = new String[1];
            svalues[0] = (String) value;
        }
        else
        if (value != null && value instanceof Vector) {
            Vector v = (Vector) value;
            int length = v.size();
			if (length > 0) {
				svalues = new String[length];
				v.copyInto(svalues);
			}
		}
		// Empty strings in the result become null, so a list stored as [x, <<>>] comes back as [x,
		// null].
		int count = svalues == null ? 0 : svalues.length;
		for (int i = 0; i < count; i++) {
			if (svalues[i] != null  &&
				svalues[i].length() == 0) 
			{
				svalues[i] = null;
			}
		}
        return svalues;
    }

    public Integer getInteger(String name) {
        Integer i = null;
        String s = getString(name);
        if (s != null) {
            try {
                // Integer.valueOf accepts only an optional sign and decimal digits; 12 gives 12,
                // while 1.5 or 12a fall to null instead of throwing.
                i = Integer.valueOf(s);
            } catch (NumberFormatException nfe) {
                i = null;
            }
        }
        return i;
    }

    public int getInteger(String name, int default_value) {
        Integer obj = getInteger(name);
        // Example: with n=abc, getInteger(n, 5) returns 5, the same as when n is missing.
        return obj == null ? default_value : obj.intValue();
    }

   /**
    * Same as getInteger declared above but this returns a long value.
    */
    public Long getLong(String name) {
        Long i = null;
        String s = getString(name);
        if (s != null) {
            try {
                i = Long.valueOf(s);
            } catch (NumberFormatException nfe) {
                i = null;
            }
        }
        return i;
    }

    public long getLong(String name, long default_value) {
        Long obj = getLong(name);
        // Same fallback rule as the int version: missing, empty or unparsable values return
        // default_value.
        return obj == null ? default_value : obj.longValue();
    }

    public Boolean getBoolean(String name) {
        Boolean b = null;
        String s = getString(name);
        if (s != null) {
            try {
                // Boolean.valueOf yields true only for true in any letter case and false for all
                // other text, so in getBoolean(name, default) the default applies only to a
                // missing or empty value, and yes gives false.
                b = Boolean.valueOf(s);
            } catch (NumberFormatException nfe) {
                b = null;
            }
        }
        return b;
    }

    public boolean getBoolean(String name, boolean default_value) {
        Boolean obj = getBoolean(name);
        return obj == null ? default_value : obj.booleanValue();
    }

    private String stripEnclosingQuotes(String string) {
        String s = string;
        // Only a pair of quotes at both ends is removed, and the inner text is then trimmed; a
        // quote at just one end is left in place.
        if (string.startsWith("\"")  &&
            string.endsWith(  "\"") )
        {
            s = string.substring(1, string.length() - 1);
            s = s.trim();
        }
        return s;
    }

   /**
    * Returns the argument name from arg.  Example: name in name=value.
    */
    public static String getArgumentName(String arg) {
        if (arg == null) {
            return null;
        }
        arg = arg.trim();
        int eqIndex = arg.indexOf('=');
        if (eqIndex == -1) {
            // Without '=' the whole argument is a name with no value, and addValue then ignores
            // it.
            return arg; /* just return the argument */
        }
		// A '+' right before the first '=' belongs to the += operator, not the name; example:
		// list+=a gives list, and a=b+=c gives a because only the first '=' counts.
		if (eqIndex > 0) {
		   char c = arg.charAt(eqIndex - 1);
		   if (c == '+') {
			   eqIndex--;
		   }
		}
        String s = arg.substring(0, eqIndex);
        return s.trim();
    }

   /**
    * Returns whether arg is a concatenation of the form name+=value.
    */
    public static boolean isArgumentConcatenation(String arg) {
        boolean isConcat = false;
        if (arg != null) {
            arg = arg.trim();
            int eqIndex = arg.indexOf('=');
			// An index of 0 means the argument starts with '=' and has no name, so it is never a
			// concatenation.
			if (eqIndex > 0) {
			   char c = arg.charAt(eqIndex - 1);
			   if (c == '+')
				   isConcat = true;
			}
		}
        return isConcat;
    }

   /**
    * Returns the value side of the argument.  Example : value in name=value
    */
    public static String getArgumentStringValue(String arg) {
        if (arg == null) {
            return null;
        }
        arg = arg.trim();
        int eqIndex = arg.indexOf('=');
        if (eqIndex == -1) {
            return null;
        }
        // Everything after the first '=' is the value, including any further '=' signs; example:
        // url=a=b gives a=b, and name= gives an empty value that addValue ignores.
        String s = arg.substring(eqIndex + 1);
        return s.trim();
    }

   /**
    * argument can be formatted as name=value.
    */
    public void addValue(String name, String svalue, boolean isConcat, 
		boolean shouldOverwrite) {
        // Entries with an empty name or value are dropped, which is why <<>> exists to ask for an
        // empty value.
        if (name != null     &&
            name.length() > 0  &&
            svalue != null    && 
            svalue.length() > 0)
        {
            // The stored empty string is turned back into null by getString(name) and getStrings;
            // only getString(name, false) returns it as is.
            if (svalue.equals(s_ExplicitEmptyStringIndicator)) 
                svalue = "";
            if (isConcat) {
                Object value = m_Hashtable.get(name);
                // Arguments always append to an existing list, while file lines append only to
                // lists the file started; example: argument x+=1 then file line x+=2 leaves x as
                // [1].
                if (value != null && value instanceof ParameterTableVector) {
                    ParameterTableVector v = (ParameterTableVector) value;
                    if (shouldOverwrite  ||
                        !v.m_FileCannotExtend)
                    {
                        v.addElement(svalue);
                    }
                }
                else
                {
                    boolean fileCannotExtend;
					// A list started by an argument is marked so that later file lines cannot
					// extend it.
					fileCannotExtend =   shouldOverwrite;
                    ParameterTableVector v =
                        new ParameterTableVector(fileCannotExtend);
                    // An existing single value becomes the first list element, so a=1 followed by
                    // a+=2 gives [1, 2]; storing the list before adding the new value is harmless,
                    // since the table holds the same object.
                    if (value != null && value instanceof String) {
                        v.addElement(value);
                    }
                    addHashtableEntry(name, v);
                    v.addElement(svalue);
                }
            }
            else
            {
                boolean shouldPut = true;
                // Without overwrite, the value is stored only when the name is still absent.
                if (!shouldOverwrite) {
                    Object temp = m_Hashtable.get(name);
                    shouldPut = (temp == null);
                }
                if (shouldPut)
                    addHashtableEntry(name, svalue);
            }
        }
    }

   /**
    * Called to add an entry to the class's Hashtable and to the ParameterTable-
    * specific Vector containing all of the added keys.
    */
    private void addHashtableEntry(String name, Object value) {
        // Null names or values are skipped; each successful put is also recorded in
        // m_HashtableKeys.
        if (name != null  &&  value != null) {
            m_Hashtable.put(name, value);
            m_HashtableKeys.addElement(name);
        }
    }

   /**
    * Returns an array of Strings that are parsed from the String passed in.
    */
    public String[] getTokenList(String tokenlist) {
        Vector v = new Vector();
        String string = tokenlist == null ? null : tokenlist.trim();
        int stringlen = string == null ? 0 : string.length();
        if (stringlen > 0) {
            char[] chars = string.toCharArray();
            int     tokenpos = -1;
            boolean inQuotedToken = false;
            boolean embededQuotes = false;
            // tokenpos is the start of the token being built, or -1 between tokens, and
            // inQuotedToken tells whether whitespace ends it; example: a "b c" d gives [a, b c,
            // d].
            for (int i = 0; i < stringlen; i++) {
                if (Character.isWhitespace(chars[i])) {
                    if (tokenpos >= 0 && !inQuotedToken) {
                        String s = string.substring(tokenpos, i);
                        v.addElement(s);
                        tokenpos = -1;
                    }
                }
                else
                if (chars[i] == '"') {
                    // A quote right after unquoted text ends that token and opens a quoted one, so
                    // ab"cd" gives [ab, cd].
                    if ((tokenpos >= 0)  &&  !inQuotedToken) {
                        String s = string.substring(tokenpos, i);
                        v.addElement(s);
                        tokenpos = -1;
                    }
                    if (inQuotedToken) {
                        int j = i + 1;
                        // Inside quotes, a quote followed by non-whitespace does not close the
                        // token: the next character is stepped over and the doubled quotes are
                        // collapsed later; example: "a""b" gives a"b.
                        if (j < stringlen  &&
                            !Character.isWhitespace(chars[j])) 
                        {
                            ++i; // skip embedded quotes
                            embededQuotes = true;
                        }
                        else
                        {
                            String s;
                            // An empty pair of quotes yields a null token, not an empty string;
                            // <<>> is the way to get an empty token.
                            if (tokenpos == i) {
                                s = null;
                            }
                            else {
                                s = string.substring(tokenpos, i);
                                if (embededQuotes) {
                                    s = collapseQuotes(s);
                                }
                            }
                            v.addElement(s);
                            tokenpos = -1;
                            inQuotedToken = false;
                            embededQuotes = false;
                        }
                    }
                    else {
                        tokenpos = i + 1;
                        inQuotedToken = true;
                        embededQuotes = false;
                    }
                }
                else {
                    if (tokenpos < 0) {
                       tokenpos = i;
                       inQuotedToken = false;
                    }
                }
            }
            // A token still open at the end is kept, including a quoted one whose closing quote is
            // missing, so "ab gives ab.
            if ((tokenpos >= 0)  &&  (tokenpos < stringlen)) {
                String s = string.substring(tokenpos, stringlen);
                if (embededQuotes) {
                    s = collapseQuotes(s);
                }
                v.addElement(s);
            }
        }
        int size = v.size();
		String[] tokens = new String[size];
		if (size > 0) {
			v.copyInto(tokens);
		}
        // When true, a token $$name is replaced by getString(name), which is null when name is
        // missing or empty; example: with dir=/tmp, $$dir becomes /tmp.
        boolean allowSubs = getBoolean(ALLOW_SUBSTITUTIONS, false);
        for (int i = 0; i < size; i++) {
            String token = tokens[i];
            if (token != null) {
                // <<>> is checked first and substitution runs once, so a substituted value that
                // itself starts with $$ is kept unchanged.
                if (s_ExplicitEmptyStringIndicator.equals(token)) {
                    tokens[i] = "";
                }
                else
                if (allowSubs && token.startsWith(s_VariablePrefix)) {
                    int prefixLen = s_VariablePrefix.length();
                    String variable = token.substring(prefixLen);
                    String value = getString(variable);
                    tokens[i] = value;
                }
            }
        }
        return tokens;
    }

   /**
    * Collapses each run of double quotes in s into a single double quote.
    */
    private static String collapseQuotes(String s) {
        // index is not advanced after a removal, so each run shrinks until one quote is left;
        // example: a""""b becomes a"b.
        int index = 0;
        for (; index < (s.length() - 1)  && 
				(index = s.indexOf("\"\"", index)) != -1; ) 
		{
            s =   s.substring(0, index)
                + s.substring(index+1);
        }
        return s;
    }

   /**
    * Returns the comma separated Strings of a token of the form
    * {parm,parm...}; empty entries are returned as null.
    */
    public static String[] getStringsFromArrayToken(String token) {
        String[] strings = null;
        // Braces are optional: a,b splits the same way as {a,b}, while {} or an empty string gives
        // null.
        if (token != null  &&
            token.startsWith("{")  &&
            token.endsWith(  "}")) 
		{
            int tokenSize = token.length();
            token = token.substring(1, tokenSize - 1).trim();
        }
        if (token != null && token.length() > 0) {
            // StringTokenizer merges adjacent commas, so {a,,b} gives [a, b], while a blank entry
            // such as {a, ,b} gives [a, null, b].
            StringTokenizer stokens = new StringTokenizer(token, ",");
            int count = stokens == null ? 0 : stokens.countTokens();
            strings = new String[count];
            for (int i = 0; i < count; i++) {
                strings[i] = stokens.nextToken().trim();
                if (strings[i].length() <= 0) {
                    strings[i] = null;
                }
            }
        }
        return strings;
    }

    /**
     * Returns a constant string and ignores its argument.
     */
    public static Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 114302 $";
    }
}
