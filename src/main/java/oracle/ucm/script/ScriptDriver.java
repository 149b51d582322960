/*
 * Runs a script of method calls against a content server through the RIDC client library. The
 * constructor loads the parameters and opens the log. run then creates or reuses a client manager,
 * a main client and a main context, pinging the server to check the login. It then walks the
 * method list, skips entries whose leading condition fails, and invokes each remaining entry by
 * reflection on a ScriptOperations instance, passing String arguments. That instance calls back
 * into the driver to log, time, and register or look up tagged clients, contexts and objects, and
 * each register or deregister also changes the current client or context.
 */
package oracle.ucm.script;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import oracle.stellent.ridc.IdcClient;
import oracle.stellent.ridc.IdcClientConfig;
import oracle.stellent.ridc.IdcClientException;
import oracle.stellent.ridc.IdcClientManager;
import oracle.stellent.ridc.IdcContext;
import oracle.stellent.ridc.common.http.utils.RIDCHttpConstants;
import oracle.stellent.ridc.model.DataBinder;
import oracle.stellent.ridc.model.DataObject;
import oracle.stellent.ridc.model.DataResultSet;
import oracle.stellent.ridc.protocol.ServiceException;
import oracle.stellent.ridc.protocol.ServiceResponse;
import oracle.stellent.ridc.protocol.http.IdcHttpClientConfig;

public class ScriptDriver implements Runnable
{
    /**
     * Written to the log before a timestamp when AppendLog is on, so each run's output is marked
     * off inside a shared log file.
     */
    protected static final String APPEND_LOG_SEPARATOR = "--------------------------------------------------------------------";
    
    /**
     * Added once per nesting level by the binder dumps, so a row's fields inside a result set are
     * printed four spaces deeper than the result set's own prefix.
     */
    protected static String INDENT = "  "; // 2 spaces

    protected ParameterTable m_parametertable;
    /**
     * Either a writer on the log file or the same object as m_defaultWriter; log and
     * printStackTrace always go through getLogWriter, never straight to this field.
     */
    protected PrintWriter m_logWriter;
    /**
     * Timestamp of the last timer reset in milliseconds, moved forward by every getElapsedTime
     * call.
     */
    protected long m_timervalue;
    protected PrintWriter m_defaultWriter;
    
    /**
     * Tag-to-IdcClient map; the tag "Main" always holds the main client once run has started.
     */
    private Hashtable m_ClientTable;
    private Hashtable m_ContextTable;
    /**
     * Tag-to-object map for scripts; Hashtable rejects null keys and values, so registerObject
     * checks for null first to give a clearer message.
     */
    private Hashtable m_ObjectTable;
    
    private IdcClientManager m_ClientManager;
    private IdcClient m_MainClient;
    /**
     * Client used for the next operation and for the ping in connect; register, deregister and
     * replace calls all move it.
     */
    private IdcClient m_CurrentClient;
    private IdcContext m_MainContext;
    private IdcContext m_CurrentContext;
    /**
     * Script entries set from outside; when null, run reads them from the repeated "m" parameter
     * instead.
     */
    private String[] m_MethodList;
    /**
     * Target of every reflective call in invokeMethod; swapping it changes which methods a script
     * can name.
     */
    private ScriptOperations m_DefaultScriptOps;
    private boolean m_ShowDates;
    
    protected boolean m_IsVerboseLogging = false;

    public static void main(String[] args)
    {
        // Without arguments there is no parameter file to read, so usage is shown and the process
        // ends with status 1.
        if (args==null || args.length==0) {
            usage();
            System.exit(1);
        }

        // run logs its own failures before rethrowing them, so this catch only needs to turn any
        // throwable into exit status 1.
        try {
            ScriptDriver driver = new ScriptDriver(args);
            driver.run();
            System.exit(0);
        }
        catch (Throwable t) {
            System.exit(1);
        }

    }

    private static void usage()
    {
        final String usageText =
            "Usage: java -jar ucmscript.jar parameterfile=xxx.def\n"
            + "\t[InteractiveCredentials=true | url=X user=Y password=Z]\n"
            + "\t[VerboseLogging|ShowTiming|ShowStackTraces|ExitOnError=true/false]";
        System.out.println(usageText);
    }

    /**
     * Order matters here: the parameter table must exist before initTrace reads logging options,
     * and m_defaultWriter must exist before initTrace because it uses it both as the fallback
     * writer and to report a log file that cannot be opened.
     */
    public ScriptDriver(String[] args)
    {
        m_parametertable = new ParameterTable(args, "parameterfile");
        m_defaultWriter = new PrintWriter(new OutputStreamWriter(System.out), true);
        initTrace();
        m_ClientTable = new Hashtable();
        m_ContextTable = new Hashtable();
        m_ObjectTable = new Hashtable();
        m_IsVerboseLogging = m_parametertable.getBoolean("VerboseLogging", false);
        // Built last so the operations instance receives a driver whose tables and log writer are
        // already set up.
        m_DefaultScriptOps = new ScriptOperations(this);
    }

    public void setClientManager(IdcClientManager clientManager)
    {
        m_ClientManager = clientManager;
    }

    public void setMainClient(IdcClient client)
    {
        m_MainClient = client;
    }

    public void setMainContext(IdcContext context)
    {
        m_MainContext = context;
    }

    public void setMethodList(String[] methods)
    {
        m_MethodList = methods;
    }

    /**
     * Fields set by the setters before run are kept; only the ones still null are built here. Any
     * failure is logged and rethrown as a RuntimeException.
     */
    public void run()
    {
        ParameterTable params = getParameterTable();
        boolean interactive = params.getBoolean("InteractiveCredentials", false);
        boolean showTiming = params.getBoolean("ShowTiming", false);
        // Stack traces and exit-on-error default to true, unlike the other switches, which default
        // to false.
        boolean showStackTraces = params.getBoolean("ShowStackTraces", true);
        boolean exitOnErr = params.getBoolean("ExitOnError", true);
        
        m_ShowDates = params.getBoolean("ShowDates", true);
        String[] methodList = (m_MethodList == null) ? params.getStrings("m"): m_MethodList;
        // These flags are taken before anything is built, so the later checks decide based on what
        // the caller supplied, not on what run created.
        boolean clientManagerNotSet = (m_ClientManager == null);
        boolean mainClientNotSet = (m_MainClient == null);
        boolean mainContextNotSet = (m_MainContext == null);
        boolean exitingDueToError = false;

        try
        {
            if (clientManagerNotSet)
            {
                m_ClientManager = new IdcClientManager();
            }
            
            if (mainClientNotSet)
            {
                // Prompts are issued before createClient, because createClient reads "url" from
                // the parameter table and throws if it is blank.
                if (interactive)
                {
                    
                    // The protocol hints are shown only when no url was given in the parameters.
                    if (null == params.getString("url") )
                    {
                        m_DefaultScriptOps.writeConsoleOutputString("RIDC client URL is protocol specific:");
                        m_DefaultScriptOps.writeConsoleOutputString("  For zendatra: idc://<ucmhost>:<intradocport>  e.g. idc://localhost:4444");
                        m_DefaultScriptOps.writeConsoleOutputString("  For http: http://<ucmhost>:<webport>/cs/idcplg e.g. http://localhost:16200/cs/idcplg");
                        m_DefaultScriptOps.writeConsoleOutputString("  For jax/ws: http://<ucmhost>:<webport>/idcnativews e.g. http://localhost:16200/idcnativews");
                    }
                    
                    m_DefaultScriptOps.getConsoleInputString("url", "Enter RIDC client URL string", 
                            "idc://localhost:4444", "true", "true");
                }
                
                // Ordering matters here. The client must be current before connect runs, because
                // connect pings through getCurrentClient.
                m_MainClient = createClient();
            }
            
            setCurrentClient(m_MainClient);
            // Stored under the tag "Main" so script operations can switch back to it by tag;
            // registering also makes it current.
            registerNewClient("Main", m_MainClient);
            
            if (mainContextNotSet)
            {
                if (interactive)
                {
                    m_DefaultScriptOps.getConsoleInputString("user", "Enter username", 
                            "sysadmin", "true", "true");
                    m_DefaultScriptOps.getConsoleSecureInputString("password", 
                            "Enter password", null, "true", "false");
                }
                
                // connect pings the server, so a bad login or an unreachable url fails here,
                // before any script method runs.
                m_MainContext = connect();
            }
            
            setCurrentContext(m_MainContext);
            registerNewContext("Main", m_MainContext);
            
            if (showTiming)
            {
                // Started only after the login, so the first elapsed time reported covers the
                // first method alone, not the connection setup.
                setTimer();
            }

            int length = (methodList==null) ? 0 : methodList.length;

            for (int i=0; i<length; i++)
            {
                // A blank or empty entry yields no tokens and is passed over silently, without
                // even the "Next method" log line.
                String[] tokens = parseTask(methodList[i]);
                
                int tokenLength = (tokens == null) ? 0: tokens.length;
                
                if (tokenLength == 0)
                {
                    continue;
                }
                
                log("Next method: " + methodList[i]);
                
                // Entries whose first token is "comment" are logged but never invoked.
                if (tokens[0].equals("comment"))
                {
                    continue;
                }
                
//Conditional method execution code snippet
                if (tokens.length > 4 
                        && tokens[3] !=null && tokens[3].equals("?") 
                        && tokens[0] != null && tokens[0].length() > 0
                        && tokens[1] != null && tokens[1].length() > 0
                        && tokens[2] !=null && tokens[2].length() > 0)
                {
                    // Three-state result: null means the condition could not be evaluated, in
                    // which case the tokens are passed on unchanged, condition included. For an
                    // entry like "5 < 10 ? m x", tokens[3] is "?" and the method part starts at
                    // index 4.
                    Boolean skip = null;
                    
                    // "!IN" runs the method only when tokens[0] is not in the comma list. For "dev
                    // !IN dev,prod ? m", the match sets skip to true. Items and the left side are
                    // trimmed before comparing.
                    if (tokens[1].toUpperCase(Locale.US).equals("!IN"))
                    {
                        skip = false;
                        
                        for (String token : tokens[2].split(","))
                        {
                            if (tokens[0].trim().equals(token.trim()))
                            {
                                skip = true;
                                break;
                            }
                        }
                    }
                    else if (tokens[1].toUpperCase(Locale.US).equals("IN"))
                    {
                        // "IN" starts from skip and clears it on the first trimmed match. "qa IN
                        // dev, qa ? m" finds "qa" after trimming, so the method runs.
                        skip = true;
                        
                        for (String token : tokens[2].split(","))
                        {
                            if (tokens[0].trim().equals(token.trim()))
                            {
                                skip = false;
                                break;
                            }
                        }
                    }
                    else
                    {
                        // Any other operator is treated as a whole-number comparison. Integer-only
                        // parsing stops at a decimal point, so "1.5" consumes only "1" and then
                        // fails the full-length check below.
                        NumberFormat nf = NumberFormat.getInstance(Locale.US);
                        nf.setParseIntegerOnly(true);
                        
                        ParsePosition parsePosLeft = new ParsePosition(0);
                        Number left = nf.parse(tokens[0], parsePosLeft);
                        
                        ParsePosition parsePosRight = new ParsePosition(0);
                        Number right = nf.parse(tokens[2], parsePosRight);
                        // Both operands must be consumed completely. "12a" stops at index 2 of 3,
                        // so it is not treated as a number and skip stays null. US grouping is
                        // accepted, so "1,000" reads as 1000.
                        if (tokens[0].length() == parsePosLeft.getIndex() && left != null && 
                                tokens[2].length() == parsePosRight.getIndex() && right != null) {
                            if ("<".equals(tokens[1]))
                            {
                                // skip is the negation of the written test. For "5 < 10", skip is
                                // 5 >= 10, which is false, so the method runs.
                                skip = left.longValue() >= right.longValue();
                            }
                            else if ("<=".equals(tokens[1]))
                            {
                                skip = left.longValue() > right.longValue();
                            }
                            else if ("=".equals(tokens[1]))
                            {
                                skip = left.longValue() != right.longValue();
                            }
                            else if (">=".equals(tokens[1]))
                            {
                                skip = left.longValue() < right.longValue();
                            }
                            else if (">".equals(tokens[1]))
                            {
                                skip = left.longValue() <= right.longValue();
                            }
                            else if ("!=".equals(tokens[1]))
                            {
                                skip = left.longValue() == right.longValue();
                            }
                        }
                    }
                    
                    // An operator that is not listed, or an operand that is not numeric, leaves
                    // skip null. Such entries go to invokeMethod with their condition tokens still
                    // in place.
                    if (skip != null)
                    {
                        if (skip)
                        {
                            log("-> skipping method, evaluated false the expression : " + tokens[0] + " " + tokens[1] + " " + tokens[2]);

                            continue;
                        }
                        
                        log("-> method will proceed");
                        // Drops the left operand, the operator, the right operand and "?". "5 < 10
                        // ? m x" becomes ["m", "x"].
                        String[] revisedTokens = new String[tokens.length - 4];
                        System.arraycopy(tokens, 4, revisedTokens, 0, tokens.length - 4);
                        tokens = revisedTokens;
                    }
                }
                //end of conditional method execution code snippet
                
                try
                {
                    // invokeMethod unwraps a ServiceException thrown inside the operation, so the
                    // exit-on-error choice below applies to server-side failures. Other exceptions
                    // skip that choice and reach the outer catch.
                    invokeMethod(tokens);
                }
                catch (ServiceException se)
                {
                    if (!exitOnErr)
                    {
                        // With ExitOnError=false, a service failure is logged with its binder but
                        // without a stack trace, and the loop goes on to the next entry.
                        log();
                        log("Exception while invoking method '" + 
                                methodList[i] + "' ; exception is:");
                        logIdcExceptionDetails(se, false);
                        log();
                        continue;
                    }
                    
                    log();
                    log("Exception while invoking method '" + 
                            methodList[i] + "'");
                    log("'Exit on error' option is in effect; Script will exit with this exception");
                    exitingDueToError = true;
                    throw se;
                }
                finally
                {
                    // Runs whether the call succeeded, failed or was skipped by the error policy,
                    // so every invoked entry reports a time.
                    if (showTiming)
                    {
                        showElapsedTime();
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Everything, including errors from client setup and login, lands here. It is logged
            // once with its cause chain and then wrapped, so main exits with status 1.
            log();
            showException(t, showStackTraces);
            throw new RuntimeException(t);
        }
    }

    /**
     * Takes the taskSpec string for a single method call, and parses it
     * into the tokens:
     *  1. methodName
     *  2. method Parameters, if any.
     * 
     * @param taskSpec
     * @return the tokens specifying the method, and it's parameters, if any.
     */
    protected String[] parseTask(String taskSpec)
    {
        // How the entry is split, including quoting, is decided by ParameterTable.getTokenList;
        // this method only delegates to it.
        ParameterTable params = getParameterTable();
        
        return params.getTokenList(taskSpec);
    }

    /**
     * Takes an array string token, breaks it into a list of tokens.
     * 
     * @param token - an array token, e.g. [UCMScript, SamlPartner]
     * @return the array contents as String tokens
     */
    protected String[] getStringsFromArrayToken(String token)
    {
        return ParameterTable.getStringsFromArrayToken(token);
    }

    /**
     * Calls the target method specified by the list of tokens supplied.
     * 
     * The first token specifies the target method on the default operations
     * instance. The subsequent tokens are passed as String arguments to the
     * method to be invoked.
     *  
     * @param args - the array of tokens.
     * @throws ServiceException
     */
    private void invokeMethod(String [] args) throws 
            ServiceException, IdcClientException, InvocationTargetException
    {
        // Callers must pass at least one token; run never calls this with an empty array.
        String methodName = args[0];
        int argLength = args.length - 1;

        Class opsClass = m_DefaultScriptOps.getClass();
        Class stringClass = methodName.getClass();
        Class[] argTypes = null;
        Object[] argObjects = null;
        // With no arguments, argTypes stays null, and getMethod treats that as a lookup for a
        // no-parameter method.
        if (argLength > 0)
        {
            argTypes = new Class[argLength];
            argObjects = new Object[argLength];
            for (int i = 0; i < argLength; i++)
            {
                // Every parameter is typed as String, so only public methods taking only Strings
                // can be reached, and overloads are told apart by argument count alone.
                argTypes[i] = stringClass;
                argObjects[i] = args[i+1];
            }
        }

        Method method = null;
        try
        {
            // getMethod sees public methods only, including inherited ones, so a subclass set
            // through setDefaultScriptOperations adds to the callable set.
            method = opsClass.getMethod(methodName, argTypes);
        }
        catch(NoSuchMethodException e)
        {
            throw new UnsupportedOperationException("No such method with specified "+
                "number of arguments (" +argLength+")", e);
        }

        try
        {
            method.invoke(m_DefaultScriptOps, argObjects);
        }
        catch(IllegalAccessException e)
        {
            throw new SecurityException("No access to invoke method", e);
        }
        catch(InvocationTargetException e)
        {
            Throwable t = e.getCause();
            // The two client exceptions are rethrown unwrapped, so run's ServiceException handler
            // and showException see the real type. Anything else stays wrapped.
            if (t instanceof ServiceException)
            {
                throw (ServiceException)t;
            }
            if (t instanceof IdcClientException)
            {
                throw (IdcClientException)t;
            }
            
            throw e;
        }
    }

    /**
     * Sets a new method interface instance to be the default `operations'.
     * Gets the specified class name and, (reflectively) instantiates an
     * instance; this becomes the new default method interface.
     * 
     * @param className
     */
    public void setDefaultScriptOperationsClass(String className)
    {
        ScriptOperations ops = null;
        try
        {
            // The class must declare a constructor taking exactly one ScriptDriver. It receives
            // this driver, like the built-in instance made in the constructor.
            Class [] argTypes = new Class[1];
            Object [] argObjects = new Object[1];
            argTypes[0] = ScriptDriver.class;
            argObjects[0] = this;
            
            Class defClass = Class.forName(className);
            Constructor constructor = defClass.getDeclaredConstructor(argTypes);
            // A class that is not a ScriptOperations fails this cast, and that failure, like a
            // missing class or constructor, becomes the IllegalStateException below.
            ops = (ScriptOperations)constructor.newInstance(argObjects);
        }
        catch(Exception e)
        {
            throw new IllegalStateException("Unable to construct operations instance");
        }
        
        // Takes effect for the next invokeMethod call; a script can therefore switch operation
        // sets partway through its method list.
        setDefaultScriptOperations(ops);
    }

    public void setDefaultScriptOperations(ScriptOperations ops)
    {
        this.m_DefaultScriptOps = ops;
    }

    public ParameterTable getParameterTable()
    {
        return m_parametertable;
    }

    protected boolean isVerboseLogging()
    {
        return m_IsVerboseLogging;
    }

    protected void initTrace()
    {
        FileOutputStream logfile = null;
        ParameterTable params = getParameterTable();

        // nologging wins over logfile. With neither option, or when the file cannot be opened, all
        // output goes to standard output.
        boolean noLogging = params.getBoolean("nologging", false);
        boolean appendLog = params.getBoolean("AppendLog", false);

        String filename;
        if (!noLogging && (filename = params.getString("logfile")) != null)
        {
            try
            {
                // With AppendLog set, output is added to the end of an existing file; otherwise
                // the file is truncated.
                logfile = new FileOutputStream(filename, appendLog);
            } 
            catch(IOException e)
            {
                m_defaultWriter.println("Error creating logfile : "+filename);
                logfile = null;
            }
        }

        if (logfile != null)
        {
            // Auto-flush is on, so log lines reach the file as each println happens, even if the
            // process later exits through System.exit.
            m_logWriter = new PrintWriter(logfile, true);
            if (appendLog)
            {
                // Safe to call here because m_logWriter has just been assigned.
                log(APPEND_LOG_SEPARATOR);
                logCurrentTimestamp();
            }
        }
        else
        {
            m_logWriter = m_defaultWriter;
        }
    }

    protected PrintWriter getLogWriter()
    {
        return m_logWriter;
    }

    public void log()
    {
        // A null message prints an empty line, which is used to space out error reports.
        log(null);
    }

    public void log(String message)
    {
        PrintWriter logWriter = getLogWriter();
        if (message == null)
        {
            logWriter.println();
        }
        else
        {
            logWriter.println(message);
        }
    }

    public void printStackTrace(Throwable t)
    {
        if (t != null)
        {
            PrintWriter logWriter = getLogWriter();
            t.printStackTrace(logWriter);
        }
    }

    /**
     * Routes client-library exceptions to the detailed form that can dump the server's response
     * binder; all other throwables get the plain form. Both forms recurse through getCause.
     */
    private void showException(Throwable t, boolean showStackTraces) 
    {
        if (t instanceof IdcClientException)
        {
            logIdcExceptionDetails((IdcClientException)t, showStackTraces);
        }
        else
        {
            logThrowableDetails(t, showStackTraces);
        }
    }

    private void logIdcExceptionDetails(IdcClientException ice, boolean showStackTraces) 
    {
        String exceptionText = ice.toString();
        log(exceptionText);
        
        // A ServiceException may carry the server's response binder, which is dumped in full and
        // usually holds the server's error fields.
        if (ice instanceof ServiceException)
        {
            ServiceException se = (ServiceException)ice;
            DataBinder db = se.getBinder();
            if (db != null)
            {
                logDataBinder(db, "");
            }
        }
        
        if (showStackTraces)
        {
            printStackTrace(ice);
        }

        // Each cause is shown in turn, so a wrapped chain is logged outermost first, with stack
        // traces following the same switch.
        Throwable cause = ice.getCause();
        if (cause != null)
        {
            showException(cause, showStackTraces);
        }
    }

    private void logThrowableDetails(Throwable t, boolean showStackTraces) 
    {
        String exceptionText = t.toString();
        log(exceptionText);

        if (showStackTraces)
        {
            printStackTrace(t);
        }

        Throwable cause = t.getCause();
        if (cause != null)
        {
            showException(cause, showStackTraces);
        }
    }

    /**
     * Writes the local data, then each result set, as nested pseudo-XML. Each level adds INDENT,
     * and a blank line ends the dump.
     */
    public void logDataBinder(DataBinder db, String prefix)
    {
        if (db == null)
        {
            log(prefix+"** DataBinder is NULL");
            return;
        }

        log(prefix+"<localdata>");
        // With prefix "", local fields print at two spaces, and result-set rows at two spaces with
        // their fields at four.
        logDataObject(db.getLocalData(), prefix+INDENT);
        log(prefix+"</localdata>");

        for (String rsName : db.getResultSetNames())
        {
            log(prefix+"<resultset name='"+rsName+"'>");
            logDataResultSet(db.getResultSet(rsName), prefix+INDENT);
            log(prefix+"</resultset>");
        }
        log();
    }

    public void logDataObject(DataObject dataObject, String prefix)
    {
        if (dataObject == null)
        {
            log(prefix+"** DataObject is NULL");
            return;
        }

        // One key=value line per entry, in the map's own iteration order.
        for (Map.Entry<String,String> entry : dataObject.entrySet())
        {
            log(prefix+entry.getKey()+"="+entry.getValue());
        }
        
    }

    public void logDataResultSet(DataResultSet rs, String prefix)
    {
        if (rs == null)
        {
            log(prefix+"** DataResultSet is NULL");
            return;
        }

        // Row numbers start at 0 and follow the order of getRows.
        int index = 0;
        for (DataObject dataObject : rs.getRows())
        {
            log(prefix+"<row index="+ (index++) + ">");
            logDataObject(dataObject, prefix+INDENT);
            log(prefix+"</row>");
        }
    }

    public void logCurrentTimestamp()
    {
        Date date = new Date();
        log(date.toString());
    }

    protected void setTimer()
    {
        m_timervalue = System.currentTimeMillis();
    }

    /**
     * Resets the timer on every read, so each value is the time since the previous call, not since
     * setTimer. If calls come at 100 and 350 ms after setTimer, they return 100 and then 250.
     */
    protected long getElapsedTime()
    {
        long new_time = System.currentTimeMillis();
        long elapsed = new_time - m_timervalue;
        m_timervalue = new_time;
        return elapsed;
    }

    protected long showElapsedTime()
    {
        long elapsed = getElapsedTime();
        log("elapsed time (ms) = " + elapsed);
        return elapsed;
    }

    protected boolean getShowDates()
    {
        return m_ShowDates;
    }

    protected IdcClientManager getClientManager()
    {
        return m_ClientManager;
    }
    
    /**
     * A null or whitespace-only url is rejected before the client manager is asked to create
     * anything.
     */
    protected IdcClient createClient() throws IdcClientException
    {
        ParameterTable params = getParameterTable();
        
        String url = params.getString("url");
        if (url == null || url.trim().length() == 0)
        {
            throw new RuntimeException("connection 'url' not specified.");
        }
        
        return createClient(url);
    }
    
    protected IdcClient createClient(String url) throws IdcClientException
    {
        IdcClientManager clientManager = getClientManager();
        
        // The protocol is chosen from the url by the client manager, so the config type checked
        // below depends on the url.
        IdcClient idcClient = clientManager.createClient(url);
        
        ParameterTable params = getParameterTable();
        
        int socketTimeout = params.getInteger("SocketTimeout", 3);
        // SocketTimeout is given in minutes and converted to milliseconds. The default of 3 gives
        // 3 * 60 * 1000 = 180000.
        idcClient.getConfig().setSocketTimeout(socketTimeout *60  *1000);
        IdcClientConfig idcConfig = idcClient.getConfig();
        if (idcConfig instanceof IdcHttpClientConfig)
        {
            IdcHttpClientConfig config = (IdcHttpClientConfig)idcConfig;
            String httpLibrary = params.getString("HttpLibrary", "oracle");
            // Enum valueOf needs the exact constant name; an unknown HttpLibrary value throws
            // IllegalArgumentException here.
            config.setHttpLibrary(RIDCHttpConstants.HttpLibrary.valueOf(httpLibrary));
            boolean isAdminServer = params.getBoolean("IsAdminServer", false);
            config.setIsAdminServer(isAdminServer);
        }
        return idcClient;
    }


    protected IdcClient getCurrentClient()
    {
        return m_CurrentClient;
    }

    protected void setCurrentClient(IdcClient client)
    {
        m_CurrentClient = client;
    }
    
    protected void setMainClientAsCurrentClient()
    {
        m_CurrentClient = m_MainClient;
    }
    
    /**
     * Replaces any client already under the tag and makes the new client current.
     */
    protected void registerNewClient(String clientTag, IdcClient client)
    {
        m_ClientTable.put(clientTag, client);
        setCurrentClient(client);
    }
    
    /**
     * The Main check compares the passed client object, not whatever is stored under the tag. The
     * current client always falls back to the main client afterwards.
     */
    protected void deregisterClient(String clientTag, IdcClient client)
    {
        if (client == m_MainClient)
        {
            throw new RuntimeException("Cannot remove the Main client");
        }
        
        m_ClientTable.remove(clientTag);
        setCurrentClient(m_MainClient);
    }
    
    /**
     * If the tag held the main client, the main reference moves to the new client as well, so
     * later fallbacks use it. Returns the previous client, or null if the tag was unused.
     */
    protected IdcClient replaceClient(String clientTag, IdcClient client)
    {
        IdcClient oldClient = (IdcClient)m_ClientTable.get(clientTag);
        if ( oldClient != null && oldClient == m_MainClient)
        {
            m_MainClient = client;
        }

        registerNewClient(clientTag, client);
        
        return oldClient;
    }
    
    /**
     * Unknown tags throw rather than return null, so callers need no null check.
     */
    protected IdcClient lookupClientByTag(String clientTag)
    {
        IdcClient client = (IdcClient)m_ClientTable.get(clientTag);
        if (client == null)
        {
            throw new RuntimeException("Invalid client tag " + clientTag);
        }
        return client;
    }
    protected boolean clientExists(String clientTag)
    {
        return m_ClientTable.get(clientTag) != null;
    }
    
    
    /**
     * Creates an idc context using the login attributes from the parameter
     * table.
     * @throws IdcClientException
     */
    protected IdcContext connect() throws IdcClientException
    {
        // "user" takes precedence over "username"; only when both are absent does the name default
        // to "sysadmin".
        ParameterTable params = getParameterTable();

        String user = params.getString("user");
        if (user == null)
        {
            user = params.getString("username", "sysadmin");
        }

        String password = params.getString("password", false);
        return connect(user, password);
    }

    /**
     * Creates an idc context (and pings the server) using a user id and password.
     * 
     * @param user - user id to login to Content Manager.
     * @param password - corresponding password; if null or empty, the context
     *     is created with the user id only.
     * @throws IdcClientException
     */
    protected IdcContext connect(String user, String password) throws IdcClientException
    {
        // An empty password is treated like a missing one, and the context is built from the user
        // name alone.
        IdcContext userContext = 
            ((password != null) && (password.length() != 0))
                ? new IdcContext(user, password)
                : new IdcContext(user);
        IdcClient idcClient = getCurrentClient();
        // Pings through the current client, not the main one, so the caller must set the intended
        // client current first. A failed ping throws, and no context is returned.
        pingTest(idcClient, userContext);
        
        return userContext;
    }

    protected IdcContext getCurrentContext()
    {
        return m_CurrentContext;
    }
    
    protected void setCurrentContext(IdcContext context)
    {
        m_CurrentContext = context;
    }
    
    protected void setMainContextAsCurrentContext()
    {
        m_CurrentContext = m_MainContext;
    }

    protected void registerNewContext(String contextTag, IdcContext context)
    {
        m_ContextTable.put(contextTag, context);
        setCurrentContext(context);
    }
    
    /**
     * As with clients, the Main check compares objects, and the current context always falls back
     * to the main context.
     */
    protected void deregisterContext(String contextTag, IdcContext context)
    {
        if (context == m_MainContext)
        {
            throw new RuntimeException("Cannot remove the Main context");
        }
        
        m_ContextTable.remove(contextTag);
        setCurrentContext(m_MainContext);
    }

    /**
     * Moves the main reference when the replaced context was the main one, then registers and
     * activates the new context. Returns the old context or null.
     */
    protected IdcContext replaceContext(String contextTag, IdcContext context)
    {
        IdcContext oldContext = (IdcContext)m_ContextTable.get(contextTag);
        if ( oldContext != null && oldContext == m_MainContext)
        {
            m_MainContext = context;
        }

        registerNewContext(contextTag, context);
        
        return oldContext;
    }
    
    protected IdcContext lookupContextByTag(String contextTag)
    {
        IdcContext context = (IdcContext)m_ContextTable.get(contextTag);
        if (context == null)
        {
            throw new RuntimeException("Invalid context tag " + contextTag);
        }
        return context;
    }
    protected boolean contextExists(String contextTag)
    {
        return m_ContextTable.get(contextTag) != null;
    }
    
    protected static DataBinder pingTest(IdcClient idcClient, IdcContext userContext) 
            throws IdcClientException
    {
        String service = "PING_SERVER";
        
        // For HTTP clients, the service name comes from the configured ping service string when it
        // has an IdcService parameter. For example, "...IdcService=X&a=b" gives X, and
        // "...IdcService=X" gives X.
        if (idcClient.getConfig() instanceof IdcHttpClientConfig ) 
        {
            IdcHttpClientConfig config = (IdcHttpClientConfig) idcClient.getConfig();
            String serviceUrl = config.getPingService();
            if ( serviceUrl != null && serviceUrl.indexOf("IdcService=") != -1) 
            {
                int index = serviceUrl.indexOf("IdcService=") + "IdcService=".length();
                // If nothing follows "IdcService=", or the value begins with "&", the default
                // service name is kept.
                if ( index < serviceUrl.length() ) 
                {
                    serviceUrl = serviceUrl.substring(index);
                    index = serviceUrl.indexOf("&");
                    if ( index == -1) 
                    {
                        service = serviceUrl;
                    }
                    else if ( index > 0) 
                    {
                        service = serviceUrl.substring(0, index);
                    }
                }
            }
            
        }
       
        DataBinder binder = idcClient.createBinder();
        binder.putLocal("IdcService", service);
        
        // The response binder is returned to the caller, but connect ignores it; only the absence
        // of an exception matters there.
        ServiceResponse response = idcClient.sendRequest(userContext, binder);
        return response.getResponseAsBinder();
    }
    
    protected Object lookupObject(String tag)
    {
        Object obj = m_ObjectTable.get(tag);
        if (obj == null)
        {
            throw new RuntimeException("unknown object tag: " + tag);
        }

        return obj;
    }
    
    protected boolean objectExists(String tag)
    {
        return m_ObjectTable.get(tag) != null;
    }

    /**
     * Throws on a tag already in use, so a script cannot silently overwrite a registered object.
     */
    protected void verifyObjectTagNotExists(String tag)
    {
        if (objectExists(tag))
        {
            throw new RuntimeException("Object tag already in use " + tag);
        }
    }
    
    protected void registerObject(String tag, Object obj)
    {
        if (null == obj) 
        {
            throw new RuntimeException("Cannot register a null object ("+tag+")");
        }
        
        m_ObjectTable.put(tag, obj);
    }

    /**
     * Removing an unknown tag does nothing.
     */
    protected void deregisterObject(String tag)
    {
        m_ObjectTable.remove(tag);
    }
    
    /**
     * The argument is ignored; the result is always the same fixed string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=" + "$Rev: 123854 $";
    }

}
