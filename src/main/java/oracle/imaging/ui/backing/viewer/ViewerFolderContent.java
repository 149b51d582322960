/*
 * The documents a viewer folder (a set of tabs) holds, kept per session under the folder's name.
 */
package oracle.imaging.ui.backing.viewer;

import java.util.ArrayList;
import java.util.List;

public class ViewerFolderContent
{
    private final List<ImagingDocument> imagingDocuments = new ArrayList<ImagingDocument>();

    public List<ImagingDocument> getImagingDocuments()
    {
        return imagingDocuments;
    }
}
