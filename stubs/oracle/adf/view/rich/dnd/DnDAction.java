/* Stand-in of the application framework (ADF): what a drag and drop does. */
package oracle.adf.view.rich.dnd;

public enum DnDAction
{
  NONE, COPY, MOVE, LINK
}
