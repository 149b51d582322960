/*
 * Holds a check-in item built from local files. The constructors store the document metadata and
 * wrap the given File objects in RIDC TransferFile instances, and the getters hand these values
 * back unchanged. The alternate-file constructors chain to the primary-only one, which chains to
 * the private metadata one, so the primary file is always wrapped before any alternate. The close
 * methods drain and close each file's stream and swallow IOException, so a caller can finish a
 * transfer without handling close errors.
 */
package oracle.ucm.client.model.content.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import oracle.stellent.ridc.model.TransferFile;
import oracle.ucm.client.model.content.CheckinSource;
import oracle.ucm.dbconfig.utils.ClientUtils;

/**
 * Local File Checkin Source <br>
 */
public class LocalFileCheckinSource implements CheckinSource
{
    private String m_identifier = null;
    private String m_dDocName = null;

    /**
     * Sets only the metadata, and every public constructor runs through here. The field
     * initializers that null the file fields run right after super(), before this body. Because of
     * that, the file fields assigned later by the calling constructor are not reset, even though
     * those fields are declared further down.
     */
    private LocalFileCheckinSource(
        String identifier, String dDocName, 
        String dDocTitle, String dSecurityGroup,
        String dDocAccount, String dDocType)
    {
        super();
        m_identifier = identifier;
        m_dDocName = dDocName;
        
        m_dDocTitle = dDocTitle;
        m_dSecurityGroup = dSecurityGroup;
        m_dDocAccount = dDocAccount;
        m_dDocType = dDocType;
    }

    /**
     * Builds the primary TransferFile from the File and its content type, and any IOException from
     * that step propagates to the caller. A null primaryName keeps the file name that TransferFile
     * chose itself. The alternate fields stay null, so getAlternateFile returns null for sources
     * built this way.
     */
    public LocalFileCheckinSource(
        String identifier, String dDocName, 
        String dDocTitle, String dSecurityGroup,
        String dDocAccount, String dDocType,
        File primary, String primaryType, String primaryName,
        String primaryLanguage, String primaryCharacterSet)
        throws IOException
    {
        this(identifier, dDocName, dDocTitle, dSecurityGroup, dDocAccount, dDocType);

        TransferFile primaryFile = new TransferFile(primary, primaryType);
        if (primaryName != null)
        {
            primaryFile.setFileName(primaryName);
        }
        
        m_primaryFile = primaryFile;
        m_primaryFileLanguage = primaryLanguage;
        m_primaryFileCharacterSet = primaryCharacterSet;
    }

    /**
     * Wraps the alternate File the same way as the primary, but only after the chained constructor
     * has built the primary. An IOException from either step propagates.
     */
    public LocalFileCheckinSource(
        String identifier, String dDocName, 
        String dDocTitle, String dSecurityGroup,
        String dDocAccount, String dDocType,
        File primary, String primaryType, String primaryName,
        String primaryLanguage, String primaryCharacterSet,
        File alternate, String alternateType, String alternateName,
        String alternateLanguage, String alternateCharacterSet)
        throws IOException
    {
        this(
            identifier, dDocName, 
            dDocTitle, dSecurityGroup,
            dDocAccount, dDocType,
            primary, primaryType, primaryName, 
            primaryLanguage, primaryCharacterSet);

        TransferFile alternateFile;
        try
        {
            alternateFile = new TransferFile(alternate, alternateType);
        }
        catch (IOException ioe)
        {
            closePrimaryFile();
            throw ioe;
        }
        if (alternateName != null)
        {
            alternateFile.setFileName(alternateName);
        }
        m_alternateFile = alternateFile;
        m_alternateFileLanguage = alternateLanguage;
        m_alternateFileCharacterSet = alternateCharacterSet;
    }

    /**
     * Stores the caller's alternate TransferFile as given, so it may be null or already named. Its
     * language and character set are kept even when it is null.
     */
    public LocalFileCheckinSource(
        String identifier, String dDocName, 
        String dDocTitle, String dSecurityGroup,
        String dDocAccount, String dDocType,
        File primary, String primaryType, String primaryName,
        String primaryLanguage, String primaryCharacterSet,
        TransferFile alternateFile,
        String alternateLanguage, String alternateCharacterSet)
        throws IOException
    {
        this(
            identifier, dDocName, 
            dDocTitle, dSecurityGroup,
            dDocAccount, dDocType,
            primary, primaryType, primaryName, 
            primaryLanguage, primaryCharacterSet);

        m_alternateFile = alternateFile;
        m_alternateFileLanguage = alternateLanguage;
        m_alternateFileCharacterSet = alternateCharacterSet;
    }

    /* (non-Javadoc)
     * @see oracle.ucm.client.model.content.CheckinSource#getIdentifier()
     */
    public String getIdentifier()
    {
        return m_identifier;
    }

    /* (non-Javadoc)
     * @see oracle.ucm.client.model.content.CheckinSource#getDDocName()
     */
    public String getDDocName()
    {
        return m_dDocName;
    }

    /**
     * Set once by the private constructor and never changed afterwards; each may be null when not
     * specified.
     */
    private String m_dDocTitle;
    private String m_dSecurityGroup;
    private String m_dDocAccount;
    private String m_dDocType;

    public String getDDocTitle()
    {
        return m_dDocTitle;
    }

    public String getDSecurityGroup()
    {
        return m_dSecurityGroup;
    }

    public String getDDocAccount()
    {
        return m_dDocAccount;
    }

    public String getDDocType()
    {
        return m_dDocType;
    }

    private TransferFile m_primaryFile = null;
    private String m_primaryFileLanguage = null;
    private String m_primaryFileCharacterSet = null;

    public TransferFile getPrimaryFile()
    {
        return m_primaryFile;
    }

    private TransferFile m_alternateFile = null;
    private String m_alternateFileLanguage = null;
    private String m_alternateFileCharacterSet = null;

    public TransferFile getAlternateFile()
    {
        return m_alternateFile;
    }

    /**
     * Does nothing when there is no primary file or its stream is null. Otherwise
     * ClientUtils.streamDrain reads off the remaining bytes before the stream is closed. Any
     * IOException from these steps is dropped, so the method never throws a checked exception.
     */
    public void closePrimaryFile()
    {
        try
        {
            InputStream is = (m_primaryFile != null)
                ? ((InputStream)(m_primaryFile.getInputStream())) : (null);
            if (is != null)
            {
                ClientUtils.streamDrain(is);
                ClientUtils.streamClose(is);
            }
        }
        catch (IOException ioe)
        {
            // ignored
        }
    }

    /**
     * Same steps as closePrimaryFile, applied to the alternate file.
     */
    public void closeAlternateFile()
    {
        try
        {
            InputStream is = (m_alternateFile != null)
                ? ((InputStream)(m_alternateFile.getInputStream())) : (null);
            if (is != null)
            {
                ClientUtils.streamDrain(is);
                ClientUtils.streamClose(is);
            }
        }
        catch (IOException ioe)
        {
            // ignored
        }
    }

    public String getPrimaryFileLanguage()
    {
        return m_primaryFileLanguage;
    }

    public String getPrimaryFileCharacterSet()
    {
        return m_primaryFileCharacterSet;
    }

    public String getAlternateFileLanguage()
    {
        return m_alternateFileLanguage;
    }

    public String getAlternateFileCharacterSet()
    {
        return m_alternateFileCharacterSet;
    }

    /**
     * Ignores its argument and returns the same text as CheckinSource.IDC_VERSION_INFO.
     */
    public static Object idcVersionInfo(Object module)
    {
        return "releaseInfo=dev,releaseRevision=$Rev: 128391 $";
    }

}
