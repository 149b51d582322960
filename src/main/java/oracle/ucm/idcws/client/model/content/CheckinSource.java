/*
 * Defines what a check-in needs from its caller: the document metadata values (name, title,
 * security group, account, type), an optional identifier, and up to two files, primary and
 * alternate, each with its own language and character set. The file getters hand out TransferFile
 * holders whose streams are read during the upload. Each getter is paired with a close method for
 * use after the transfer. Implementations are expected to swallow any close failure rather than
 * throw.
 */
package oracle.ucm.idcws.client.model.content;

/**
 * Content check-in source data.
 */
public interface CheckinSource
{
  /**
   * Fixed release and revision marker string. As an interface field it is implicitly public,
   * static and final, so every implementing class inherits it.
   */
  public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 128395 $";

  /**
   * Returns the optional source identifier string.
   * @return The optional source identifier string.
   */
  public String getIdentifier();

  /**
   * Returns the content document name (<tt>dDocName</tt>) value.
   * @return The content document name (<tt>dDocName</tt>) value.
   */
  public String getDDocName();

  /**
   * Returns the content document title (<tt>dDocTitle</tt>) value.
   * @return The content document title (<tt>dDocTitle</tt>) value.
   */
  public String getDDocTitle();

  /**
   * Returns the content document security group (<tt>dSecurityGroup</tt>) value.
   * @return The content document security group (<tt>dSecurityGroup</tt>) value.
   */
  public String getDSecurityGroup();

  /**
   * Returns the content document account (<tt>dDocAccount</tt>) value.
   * @return The content document account (<tt>dDocAccount</tt>) value.
   */
  public String getDDocAccount();

  /**
   * Returns the content document type (<tt>dDocType</tt>) value.
   * @return The content document type (<tt>dDocType</tt>) value.
   */
  public String getDDocType();

  /**
   * A source of the primary file binary content.
   * @return The primary file.
   * @see #closePrimaryFile()
   */
  public TransferFile getPrimaryFile();

  /**
   * Returns the primary file language (eg: "en").
   * @return The primary file language.
   */
  public String getPrimaryFileLanguage();

  /**
   * Returns the primary file character set (eg: "UTF8").
   * @return The primary file character set.
   */
  public String getPrimaryFileCharacterSet();

  /**
   * A source of the alternate file binary content.
   * @return The alternate file.
   * @see #closeAlternateFile()
   */
  public TransferFile getAlternateFile();

  /**
   * Returns the alternate file language (eg: "en").
   * @return The alternate file language.
   */
  public String getAlternateFileLanguage();

  /**
   * Returns the alternate file character set (eg: "UTF8").
   * @return The alternate file character set.
   */
  public String getAlternateFileCharacterSet();

  /**
   * Close the primary file input stream.
   * If the input stream close fails, the error is ignored.
   * @see #getPrimaryFile()
   */
  public void closePrimaryFile();

  /**
   * Close the alternate file input stream.
   * If the input stream close fails, the error is ignored.
   * @see #getAlternateFile()
   */
  public void closeAlternateFile();
}
