/*
 * Shared constants for the imaging classes: the trace section used with Report, the subject and
 * report names, and the document field names used to read service binders and result sets. Because
 * they are interface fields, they are all implicitly public, static and final.
 */
package imaging.ipm;

// *****************************************************************************
//
// File: ImagingRepositoryConstants.java
//
// Description: Interface that contains Imaging's constants.
//
// *****************************************************************************

public interface ImagingRepositoryConstants
{
  // ****************************************************************************
  // ****************************************************************************
  //
  // ****************************************************************************
  // ****************************************************************************
  public static final String TRACE_SECTION = "imaging";

  static final String IMAGING_SUBJECT = "ipmsys";

  static final String REPORT_APP = null;

  static final String REPORT_SECTION = null;

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  static final String DDOC_AUTHOR = "dDocAuthor";
  static final String DDOC_NAME = "dDocName";
  static final String DDOC_TYPE = "dDocType";
  static final String DDOC_TITLE = "dDocTitle";

  static final String D_EXTENSION = "dExtension";
  /**
   * The key AllFilesServiceHandler reads to get the id of the document to export.
   */
  static final String D_ID = "dID";
  /**
   * Holds the same field name as DDOC_NAME, so either constant refers to one binder value.
   */
  static final String D_DOC_NAME = "dDocName";
  static final String D_SEC_GRP = "dSecurityGroup";
  static final String D_ORIGINAL_NAME = "dOriginalName";

  // ---------------------------------------------------------------------------
  // ---------------------------------------------------------------------------
  public static final String IDC_VERSION_INFO = "releaseInfo=dev,releaseRevision=$Rev: 119080 $";

}
