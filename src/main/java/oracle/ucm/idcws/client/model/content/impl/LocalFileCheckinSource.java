/*
 * Implements CheckinSource over local files. The constructors store the metadata strings and wrap
 * the primary file, and optionally an alternate file, in TransferFile holders whose streams open
 * only when first requested. All getters just return stored values; the alternate file and its
 * settings stay null when a primary-only constructor is used. The close methods fetch each
 * holder's stream, pass it to ClientUtils to drain and then close, and swallow any IOException so
 * that cleanup never throws.
 */
package oracle.ucm.idcws.client.model.content.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import oracle.ucm.idcws.client.model.content.CheckinSource;
import oracle.ucm.idcws.client.model.content.TransferFile;
import oracle.ucm.dbconfig.utils.ClientUtils;

/**
 * Content check-in source data implemented using local files.
 */
public class LocalFileCheckinSource
  implements CheckinSource
{
  /**
   * Private, so every instance is created through a public constructor, and each of those attaches
   * a primary file.
   */
  private LocalFileCheckinSource(String aIdentifier, String aDDocName,
    String aDDocTitle, String aSecurityGroup, String aDDocAccount,
    String aDocType)
  {
    super();
    this.m_identifier = aIdentifier;
    this.m_dDocName = aDDocName;
    this.m_dDocTitle = aDDocTitle;
    this.m_dSecurityGroup = aSecurityGroup;
    this.m_dDocAccount = aDDocAccount;
    this.m_dDocType = aDocType;
  }

  public LocalFileCheckinSource(String aIdentifier, String aDDocName,
    String aDDocTitle, String aSecurityGroup, String aDDocAccount,
    String aDocType, File aPrimaryFile, String aPrimaryFileType,
    String aPrimaryFileName, String aPrimaryFileLanguage,
    String aPrimaryFileCharacterSet)
    throws IOException
  {
    this(aIdentifier, aDDocName, aDDocTitle, aSecurityGroup, aDDocAccount,
      aDocType);
    
    // The name and length are taken from the file here, and a null primary file fails with
    // NullPointerException. A non-null aPrimaryFileName replaces only the name that is sent, not
    // the length.
    TransferFile primary = new TransferFile(aPrimaryFile, aPrimaryFileType);
    if (aPrimaryFileName != null)
    {
      primary.setFileName(aPrimaryFileName);
    }
    this.m_primaryFile = primary;
    
    this.m_primaryFileLanguage = aPrimaryFileLanguage;
    this.m_primaryFileCharacterSet = aPrimaryFileCharacterSet;
  }

  public LocalFileCheckinSource(String aIdentifier, String aDDocName,
    String aDDocTitle, String aSecurityGroup, String aDDocAccount,
    String aDocType, File aPrimaryFile, String aPrimaryFileType,
    String aPrimaryFileName, String aPrimaryFileLanguage,
    String aPrimaryFileCharacterSet, File aAlternateFile,
    String aAlternateFileType, String aAlternateFileName,
    String aAlternateFileLanguage, String aAlternateFileCharacterSet)
    throws IOException
  {
    // Builds the primary part first through the primary-only constructor, then adds the alternate
    // file the same way, with a custom name overriding only the file's own name.
    this(aIdentifier, aDDocName, aDDocTitle, aSecurityGroup, aDDocAccount,
      aDocType, aPrimaryFile, aPrimaryFileType, aPrimaryFileName,
      aPrimaryFileLanguage, aPrimaryFileCharacterSet);

    TransferFile documentAlternate = new TransferFile(aAlternateFile,
      aAlternateFileType);
    if (aAlternateFileName != null)
    {
      documentAlternate.setFileName(aAlternateFileName);
    }
    this.m_alternateFile = documentAlternate;
    this.m_alternateFileLanguage = aAlternateFileLanguage;
    this.m_alternateFileCharacterSet = aAlternateFileCharacterSet;
  }

  public LocalFileCheckinSource(String aIdentifier, String aDDocName,
    String aDDocTitle, String aSecurityGroup, String aDDocAccount,
    String aDocType, File aPrimaryFile, String aPrimaryFileType,
    String aPrimaryFileName, String aPrimaryFileLanguage,
    String aPrimaryFileCharacterSet, TransferFile aAlternateFile,
    String aAlternateFileLanguage, String aAlternateFileCharacterSet)
    throws IOException
  {
    this(aIdentifier, aDDocName, aDDocTitle, aSecurityGroup, aDDocAccount,
      aDocType, aPrimaryFile, aPrimaryFileType, aPrimaryFileName,
      aPrimaryFileLanguage, aPrimaryFileCharacterSet);
    // The caller's holder is stored by reference, so a stream-based alternate file can be supplied
    // and later changes to that object are seen here. Null is accepted and leaves getAlternateFile
    // returning null.
    this.m_alternateFile = aAlternateFile;
    this.m_alternateFileLanguage = aAlternateFileLanguage;
    this.m_alternateFileCharacterSet = aAlternateFileCharacterSet;
  }

  public String getIdentifier()
  {
    return this.m_identifier;
  }

  public String getDDocName()
  {
    return this.m_dDocName;
  }

  public String getDDocTitle()
  {
    return this.m_dDocTitle;
  }

  public String getDSecurityGroup()
  {
    return this.m_dSecurityGroup;
  }

  public String getDDocAccount()
  {
    return this.m_dDocAccount;
  }

  public String getDDocType()
  {
    return this.m_dDocType;
  }

  public TransferFile getPrimaryFile()
  {
    return this.m_primaryFile;
  }

  public TransferFile getAlternateFile()
  {
    return this.m_alternateFile;
  }

  public void closePrimaryFile()
  {
    try
    {
      // If the holder was built from a file and its stream was never requested, getInputStream
      // opens the file at this point. A failure to open it is caught below and ignored.
      InputStream p = this.m_primaryFile != null ? m_primaryFile.getInputStream() : null;
      if (p != null)
      {
        ClientUtils.streamDrain(p);
        ClientUtils.streamClose(p);
      }
    }
    catch (IOException ex)
    {
      // ignore 
    }
  }

  /**
   * Same steps as closePrimaryFile. A null alternate file, as left by the primary-only
   * constructor, makes this a no-op.
   */
  public void closeAlternateFile()
  {
    try
    {
      InputStream p = this.m_alternateFile != null ? m_alternateFile.getInputStream() : null;
      if (p != null)
      {
        ClientUtils.streamDrain(p);
        ClientUtils.streamClose(p);
      }
    }
    catch (IOException ex)
    {
      // ignore 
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

  private String m_identifier = null;
  private String m_dDocName = null;
  private String m_dDocTitle;
  private String m_dSecurityGroup;
  private String m_dDocAccount;
  private String m_dDocType;

  private TransferFile m_primaryFile = null;
  private String m_primaryFileLanguage = null;
  private String m_primaryFileCharacterSet = null;

  /**
   * Stays null unless one of the two alternate-file constructors sets it.
   */
  private TransferFile m_alternateFile = null;
  private String m_alternateFileLanguage = null;
  private String m_alternateFileCharacterSet = null;
  public static Object idcVersionInfo(Object o){return "releaseInfo=dev,releaseRevision=$Rev: 128395 $";}
}
