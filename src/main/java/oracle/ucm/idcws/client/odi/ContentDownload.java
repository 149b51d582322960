/*
 * Adapts the DownloadTool command-line downloader into an ODI open tool. ODI fills the fixed
 * parameter list, and each ContentParam is described by this class's resource bundle. execute
 * turns every set parameter into a --CODE=value argument and hands the array to the inherited
 * setup and run. It always logs out and closes the log afterwards. Syntax, description, version,
 * provider and icons are answered from the bundle, from constants or from the version marker.
 */
package oracle.ucm.idcws.client.odi;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import oracle.odi.sdk.opentools.IOpenTool;
import oracle.odi.sdk.opentools.IOpenToolParameter;
import oracle.odi.sdk.opentools.OpenToolExecutionException;
import oracle.ucm.idcws.client.DownloadTool;

/**
 * Content Server Web Services download tool for ODI.
 */

public class ContentDownload
        extends DownloadTool
        implements IOpenTool {

    private final static ResourceBundle s_messages;

    static {
        // Loaded once per class with the default locale and this class's loader. A missing bundle
        // throws MissingResourceException and fails class initialization.
        ResourceBundle b = null;
        ClassLoader l = ContentDownload.class.getClassLoader();
        Locale locale = Locale.getDefault();

        b =
                ResourceBundle.getBundle("oracle/ucm/idcws/client/odi/resource/" +
                                         ContentDownload.class.getSimpleName() +
                                         "", locale, l);

        s_messages = b;
    }

    /**
     * ResourceBundle.getString throws MissingResourceException for an absent key rather than
     * returning null.
     */
    public static String getResourceString(String key) {
        return s_messages.getString(key);
    }

    public ContentDownload() {
    }

    public static void main(String[] args) {
    }

    public void execute() throws OpenToolExecutionException {
        // Build the arguments ...
        IOpenToolParameter[] parameters = getParameters();
        List<String> argsList = new ArrayList<String>();
        // Parameters are visited in array order, so arguments come out in the order that
        // m_parameters declares them.
        if (parameters != null) for (int i = 0; i < parameters.length; i++) {
            IOpenToolParameter p = parameters[i];
            // Get the code
            String key = p.getCode();
            Object value = null;
            // ContentParam values are trimmed or blanked according to their flags, so a
            // whitespace-only value can count as unset here. Other parameter types use their raw
            // value.
            if (p instanceof ContentParam) value =
                    ((ContentParam)p).getProcessedValue();
            else value = p.getValue();
            // Example: DDOCNAME set to DOC1 yields --DDOCNAME=DOC1. An unset optional parameter is
            // left out, and an unset mandatory one aborts before setup runs.
            if (value != null) {
                // Build the argument
                argsList.add("--" + key + "=" + value);
            } else if (p.isMandatory()) {
                // parameter is mandatory but not set
                throw new OpenToolExecutionException("ContentDownload property \"" +
                                                     key + "\" is mandatory.");
            }
        }
        String[] args = new String[argsList.size()];
        args = argsList.toArray(args);
        try {
            try {
                // A true result from setup ends the call without running the download; the finally
                // block still logs out and closes the log.
                boolean terminateEarly = setup(args);
                if (terminateEarly) return;
                run();
            } catch (Exception e) {
                log("\nError - " + e.getMessage());
                // The stack trace is logged only when quiet mode is off. The exception is then
                // rethrown so that the outer handler can wrap it.
                if (!isQuiet()) log(e);
                throw e;
            } finally {
                logout();
                closeLog();
            }
        } catch (Exception e) {
            // Every failure, including one raised by logout or closeLog, reaches ODI as an
            // OpenToolExecutionException that carries the original exception as its cause.
            throw new OpenToolExecutionException("ContentDownload error - " +
                                                 e.getMessage(), e);
        }
    }


    public String getSyntax() {
        String syntax = getResourceString("TOOL_Syntax");
        // A blank syntax entry falls back to the tool name.
        if (syntax == null || syntax.trim().length() == 0)
            syntax = "ContentDownload";
        return syntax;
    }

    public String getDescription() {
        return getResourceString("TOOL_Desc");
    }

    public String getVersion() {
        return (String)idcVersionInfo(null);
    }

    public String getProvider() {
        return "Oracle";
    }

    public String
    getIcon(int pIconType) {
        // 0 selects the 16-pixel icon and 1 the 32-pixel one; any other type gets an empty path.
        switch (pIconType) {
        case 0:
            return "/oracle/ucm/idcws/client/odi/resource/download_16.png";
        case 1:
            return "/oracle/ucm/idcws/client/odi/resource/download_32.png";
        }
        return "";
    }

    /**
     * Built per instance. Each entry reads its label, help text and flags from s_messages, so
     * every CONTENT_PARAM key for these codes must exist in the bundle.
     */
    private final IOpenToolParameter[] m_parameters =
    {
        // Add the odi open tool parameters
        new ContentParam("URL", s_messages),
        new ContentParam("USERNAME", s_messages),
        new ContentParam("PASSWORD", s_messages),
        new ContentParam("PASSWORDFILE", s_messages),
        new ContentParam("USERNAMEREQUIRED", s_messages),
        new ContentParam("PASSWORDREQUIRED", s_messages),
        new ContentParam("SOCKETTIMEOUT", s_messages),
        new ContentParam("JAXWSPOLICY", s_messages),

        new ContentParam("DID", s_messages),
        new ContentParam("DDOCNAME", s_messages),
        new ContentParam("REVISIONSELECTIONMETHOD", s_messages),
        new ContentParam("RENDITION", s_messages),
        new ContentParam("OUTPUTFILE", s_messages),
        new ContentParam("SHA2", s_messages),


        new ContentParam("PROXYHOST", s_messages),
        new ContentParam("PROXYPORT", s_messages),
        new ContentParam("NONPROXYHOST", s_messages),
        new ContentParam("PROXYUSERNAME", s_messages),
        new ContentParam("PROXYPASSWORD", s_messages),
        new ContentParam("PROXYPASSWORDFILE", s_messages),
        new ContentParam("PROXYREALM", s_messages),
        new ContentParam("PROXYAUTHTYPE", s_messages),
        new ContentParam("PREEMPTIVEPROXYBASICAUTH", s_messages),
        new ContentParam("PROPERTIES", s_messages),
        new ContentParam("PROPERTIESFILE", s_messages),
        new ContentParam("VERBOSE", s_messages),
        new ContentParam("QUIET", s_messages),
        new ContentParam("LOG_FILE_NAME", s_messages),
        new ContentParam("LOG_FILE_APPEND", s_messages),

    };

    public IOpenToolParameter[] getParameters() {
        return m_parameters;
    }

    /**
     * Linear search by exact code. It returns the raw value, not the processed one that execute
     * uses, and throws IllegalArgumentException with the code as its message when nothing matches.
     */
    protected final Object
    getParameterValue(String pParamCode) throws IllegalArgumentException {
        IOpenToolParameter[] parameters = getParameters();
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i].getCode().equals(pParamCode))
                return parameters[i].getValue();
        throw new IllegalArgumentException(pParamCode);
    }

    protected final void
    setParameterValue(String pParamCode,
                      Object pValue) throws IllegalArgumentException {
        IOpenToolParameter[] parameters = getParameters();
        for (int i = 0; i < parameters.length; i++)
            if (parameters[i].getCode().equals(pParamCode)) {
                parameters[i].setValue(pValue);
                return;
            }
        throw new IllegalArgumentException(pParamCode);
    }

    @Override
    protected String getToolHeader() {
        return getProvider() + " - " + getDescription() + " - " + getVersion();
    }
    public static Object idcVersionInfo(Object o){return "releaseInfo=dev,releaseRevision=$Rev: 153616 $";}
}
