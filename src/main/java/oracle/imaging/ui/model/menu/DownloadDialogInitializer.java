/*
 * Prepares the download dialog of the search results' menu: it keeps the documents the dialog is
 * given (documentId, one or several separated by commas).
 */
package oracle.imaging.ui.model.menu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DownloadDialogInitializer implements DialogInitializer, MultiSelectHandler
{
    private final List<String> documentIds = new ArrayList<String>();

    public void initializeDialogContent()
    {
        documentIds.clear();
    }

    public void provideDialogParameter(Map<String, String> params)
    {
        String ids = params.get("documentId");
        if (ids != null && ids.length() > 0)
        {
            documentIds.addAll(Arrays.asList(ids.split(",")));
        }
    }

    public List<String> getDocumentIds()
    {
        return documentIds;
    }
}
