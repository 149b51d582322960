/*
 * Holds one batch item: the path of a document file paired with the path of its XML file. The
 * fields are public and the constructor leaves both null.
 */
package renreno;

/************************************************/
/* SCC Batch Entry */
/************************************************/

public class SccBatchEntry
    {


    public String docFilePath;
    public String xmlFilePath;


    public SccBatchEntry( )
        {
        }

    /**
    * Returns the version information for this class
    *
    * @return the version information for this class
    */
    public static Object idcVersionInfo( Object userData )
        {
        return( "releaseInfo=dev,releaseRevision=$Rev: 88053 $" );
        }

    }
