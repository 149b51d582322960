/*
 * What the document bean is used for: nothing yet, viewing, creating (alone or beside the viewer),
 * updating, deleting, or moving a document (and a move that is done); each mode says what the
 * document page shows and allows in it.
 */
package oracle.imaging.ui.document;

public enum DocumentBeanMode
{
  //                title key       instruction key                 from doc, select, update, viewer, copy, updating, live, upload req., upload vis., read-only, description, toolbar
  NONE(null, null,                                                  false, false, false, false, false, false, false, false, false, true, false, false),
  VIEW(null, null,                                                  true, false, true, true, false, false, true, false, false, true, false, true),
  CREATE("TITLE_CREATE", "DOCUMENT_ADD_INSTRUCTIONS",               false, true, false, false, false, false, false, true, true, false, true, false),
  CREATEWITHVIEWER("TITLE_CREATE", "DOCUMENT_ADD_INSTRUCTIONS",     false, true, false, true, false, false, false, false, false, false, true, false),
  UPDATE("TITLE_UPDATE", "DOCUMENT_UPDATE_INSTRUCTIONS",            true, false, true, false, false, true, true, false, true, false, true, true),
  DELETE(null, null,                                                true, false, false, false, false, false, false, false, false, true, false, false),
  MOVE("TITLE_MOVE", null,                                          false, true, false, false, true, false, false, false, false, false, true, false),
  MOVE_COMPLETE("TITLE_MOVE", null,                                 true, false, false, false, false, false, false, false, false, true, false, false);

  private final String titleKey;
  private final String flowInstructionKey;
  private final boolean applicationFromDoc;
  private final boolean applicationSelect;
  private final boolean updateButtonRendered;
  private final boolean viewerRendered;
  private final boolean copyButtonRendered;
  private final boolean updating;
  private final boolean documentLive;
  private final boolean fileUploadRequired;
  private final boolean fileUploadVisible;
  private final boolean readOnlyFields;
  private final boolean descriptionRendered;
  private final boolean toolbarRendered;

  private DocumentBeanMode(String titleKey, String flowInstructionKey, boolean applicationFromDoc,
                           boolean applicationSelect, boolean updateButtonRendered, boolean viewerRendered,
                           boolean copyButtonRendered, boolean updating, boolean documentLive,
                           boolean fileUploadRequired, boolean fileUploadVisible, boolean readOnlyFields,
                           boolean descriptionRendered, boolean toolbarRendered)
  {
    this.titleKey = titleKey;
    this.flowInstructionKey = flowInstructionKey;
    this.applicationFromDoc = applicationFromDoc;
    this.applicationSelect = applicationSelect;
    this.updateButtonRendered = updateButtonRendered;
    this.viewerRendered = viewerRendered;
    this.copyButtonRendered = copyButtonRendered;
    this.updating = updating;
    this.documentLive = documentLive;
    this.fileUploadRequired = fileUploadRequired;
    this.fileUploadVisible = fileUploadVisible;
    this.readOnlyFields = readOnlyFields;
    this.descriptionRendered = descriptionRendered;
    this.toolbarRendered = toolbarRendered;
  }

  /** The page title's resource key; null for none. */
  public String getTitleKey()
  {
    return titleKey;
  }

  public String getFlowInstructionKey()
  {
    return flowInstructionKey;
  }

  /** Whether the application is the document's own rather than the one chosen. */
  public boolean isApplicationFromDoc()
  {
    return applicationFromDoc;
  }

  /** Whether the user chooses the application: not where the URL tool named it. */
  public boolean isAllowApplicationSelect(Boolean applicationWasSpecified)
  {
    return applicationSelect && !Boolean.TRUE.equals(applicationWasSpecified);
  }

  public boolean isUpdateButtonRendered()
  {
    return updateButtonRendered;
  }

  public boolean isViewerRendered()
  {
    return viewerRendered;
  }

  public boolean isCopyButtonRendered()
  {
    return copyButtonRendered;
  }

  /** The cancel button shows where the page left the mode it was opened in, or changes a document. */
  public boolean isCancelButtonRendered(DocumentBeanMode originalMode)
  {
    return this != originalMode || updating || this == MOVE || this == DELETE;
  }

  public boolean isUpdating()
  {
    return updating;
  }

  /** Whether the fields entered show at once on the document held (beside the viewer). */
  public boolean isDocumentLive()
  {
    return documentLive;
  }

  public boolean isFileUploadRequired()
  {
    return fileUploadRequired;
  }

  public boolean isFileUploadVisible()
  {
    return fileUploadVisible;
  }

  public boolean isReadOnlyFields()
  {
    return readOnlyFields;
  }

  public boolean isDescriptionRendered()
  {
    return descriptionRendered;
  }

  public boolean isToolbarRendered()
  {
    return toolbarRendered;
  }
}
