/*
 * Checked exception thrown by every wrapper in this package, built from a message alone or with
 * the underlying Berkeley DB or encoding exception kept as its cause.
 */
package oracle.urm.simpledatabase;

public class SimpleDatabaseException extends Exception
{

    /**
     * Instantiates an SimpleDatabaseException.
     *
     * @param message Identifies the exception.
     */
    public SimpleDatabaseException(String message) 
    {
        super(message);
    }

    /**
     * Instantiates a SimpleDatabaseException with a nested exception.
     *
     * @param message Identifies the exception
     * @param cause An instance of a Throwable class that represents the cause.
     */
    public SimpleDatabaseException(String message, Throwable cause)
    {
        super(message,cause);
    }

    /**
     * Returns a fixed release-info string.
     */
    public static Object idcVersionInfo(Object arg)
    {
        return "releaseInfo=dev,releaseRevision=$Rev$";
    }
}
