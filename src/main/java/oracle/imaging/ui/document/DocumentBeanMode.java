/*
 * What the document bean is used for: nothing yet, viewing, creating (alone or beside the viewer),
 * updating, deleting, or moving a document (and a move that is done).
 */
package oracle.imaging.ui.document;

public enum DocumentBeanMode
{
  NONE,
  VIEW,
  CREATE,
  CREATEWITHVIEWER,
  UPDATE,
  DELETE,
  MOVE,
  MOVE_COMPLETE
}
