/*
 * Prepares the delete dialog of the search results' menu: it keeps the documents the dialog is
 * given as the download dialog does.
 */
package oracle.imaging.ui.model.menu;

public class DeleteDialogInitializer extends DownloadDialogInitializer
{
}
