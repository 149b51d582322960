/*
 * Describes one item to check in. It exposes an identifier and document metadata, plus a primary
 * file and an optional alternate file. Each file is a RIDC TransferFile with its own language,
 * character set and a method to close it once it has been used.
 */
package oracle.ucm.client.model.content;

import oracle.stellent.ridc.model.TransferFile;

/**
 * Checkin Source <br>
 */
public interface CheckinSource
{
    /**
     * Interface fields are implicitly public static final; this holds the same text that
     * LocalFileCheckinSource.idcVersionInfo returns.
     */
    static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 128391 $";


    public String getIdentifier();


    /**
     * @return content id or null when not (yet) available
     */
    public String getDDocName();

    /**
     * @return content title or null when not specified
     */
    public String getDDocTitle();

    /**
     * @return security group or null when not specified
     */
    public String getDSecurityGroup();

    /**
     * @return account or null when not specified
     */
    public String getDDocAccount();

    /**
     * @return content type or null when not specified
     */
    public String getDDocType();


    /**
     * @return primary file transfer representation or null when not specified or not yet opened
     */
    public TransferFile getPrimaryFile();

    public String getPrimaryFileLanguage();

    public String getPrimaryFileCharacterSet();

    public void closePrimaryFile();

    /**
     * @return alternate file transfer representation or null when not specified or not yet opened
     */
    public TransferFile getAlternateFile();

    public String getAlternateFileLanguage();

    public String getAlternateFileCharacterSet();

    /**
     * In the shown implementation this drains and closes the stream, and does nothing when no
     * alternate file is set.
     */
    public void closeAlternateFile();
}
