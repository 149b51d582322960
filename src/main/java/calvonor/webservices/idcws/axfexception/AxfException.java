/*
 * A checked exception that carries an error code, a random per-instance id, format parameters, a
 * locale and a user message. The four-argument constructor does all the work, and the shorter
 * constructors pass null for whatever they omit. For codes starting with "TCM-91" it builds the
 * message from AxfResourceStrings; for other codes it prints the cause. The remaining members are
 * plain accessors.
 */
package calvonor.webservices.idcws.axfexception;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.UUID;

public class AxfException extends Exception implements Serializable
{

    private String exceptionCode;
    private String exceptionId;
    private String userMessage;
    private Object[] parameters;
    private boolean adminError = false;
    private String action;
    private String category;
    private String severity;
    private Locale locale;
    private String causeClassname;


    public AxfException(String exceptionCode, Object[] params, Throwable cause,
                        Locale locale)
    {
        super(cause);

        // A fresh random UUID per instance lets two occurrences of the same code be told apart.
        exceptionId = UUID.randomUUID().toString();
        this.exceptionCode = exceptionCode;
        // A null locale falls back to the JVM default. The message lookup below builds
        // AxfResourceStrings without this locale, so it uses English.
        if (locale == null)
            locale = Locale.getDefault();
        this.locale = locale;
        this.parameters = params;
        // exceptionCode must not be null, since startsWith would throw. Every constant in
        // AxfExceptionCode has this prefix.
        adminError = exceptionCode.startsWith("TCM-91");
        if (adminError)
        {
            String msg = new AxfResourceStrings().getExceptionMessage(exceptionCode);
            // Without params the message is "code: text". With params it is replaced by the
            // formatted text alone, without the code prefix; for example, CMD_PARAMETER_INVALID
            // with {"k","v","s","c"} gives "Command Parameter Key k has an invalid value of v for
            // ...".
            this.userMessage = exceptionCode + ": " + msg;
            if (params != null)
            {
                userMessage = MessageFormat.format(msg, params);
            }
        }
        else
        {
            // For codes without the prefix, userMessage stays null unless a setter fills it in
            // later.
            if (cause != null)
                cause.printStackTrace();
        }

        Class axfExceptionClass = this.getClass();
        Field[] fields = axfExceptionClass.getFields();
        for (Field field : fields)
        {
            if (field == null)
            {
                continue;
            }
        }
        // Taken from the first stack frame recorded for this exception.
        causeClassname = getStackTrace()[0].getClassName();
    }

    /**
     * The shorter constructors leave out the locale, so they get the JVM default; those without a
     * cause or params pass null for them.
     */
    public AxfException(final String exceptionCode, final Object[] params,
                        final Throwable cause)
    {
        this(exceptionCode, params, cause,null);
    }

    public AxfException(final String exceptionCode)
    {
        this(exceptionCode, null, null, null);
    }

    public AxfException(final String exceptionCode, final Throwable cause)
    {
        this(exceptionCode, null, cause, null);
    }

    public AxfException(final String exceptionCode, final Object[] params)
    {
        this(exceptionCode, params, null, null);
    }

    public AxfException(final String exceptionCode, final Object[] params, Locale locale)
    {
        this(exceptionCode, params, null, locale);
    }

    public void setExceptionCode(String exceptionCode) { this.exceptionCode = exceptionCode; }

    public String getExceptionCode() { return exceptionCode; }

    public void setExceptionId(String exceptionId) { this.exceptionId = exceptionId; }

    public String getExceptionId() { return exceptionId; }

    public void setUserMessage(String userMessage) { this.userMessage = userMessage; }

    public String getUserMessage() { return userMessage; }

    public void setAdminError(boolean adminError) { this.adminError = adminError; }

    public boolean isAdminError() { return adminError; }

    public void setAction(String action) { this.action = action; }

    public String getAction() { return action; }

    public void setCategory(String category) { this.category = category; }

    public String getCategory() { return category; }

    public void setSeverity(String severity) { this.severity = severity; }

    public String getSeverity() { return severity; }
    
    public void setLocale(Locale locale) { this.locale = locale; }
    public Locale getLocale() { return locale;  }

    public void setCauseClassname(String causeClassname) { this.causeClassname = causeClassname; }

    public String getCauseClassname() { return causeClassname; }

    public void setParameters(Object[] parameters) { this.parameters = parameters; }

    public Object[] getParameters() { return this.parameters; }

    /**
     * @param arg never used
     * @return version information
     */
    public static Object idcVersionInfo(Object arg)
    {
        // Returns the version string shared through AxfExceptionCode; arg is not read.
        return AxfExceptionCode.IDC_VERSION_INFO;
    }
}
