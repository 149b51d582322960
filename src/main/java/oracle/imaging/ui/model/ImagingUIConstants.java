/*
 * Names the UI's beans share: the session attributes saying which viewer panels are on the left.
 */
package oracle.imaging.ui.model;

public class ImagingUIConstants
{
    public static final String IS_PROPERTIES_TAB_ON_LEFT = "IMAGINGUI_IS_PROPERTIES_TAB_ON_LEFT";
    public static final String IS_HISTORY_TAB_ON_LEFT = "IMAGINGUI_IS_HISTORY_TAB_ON_LEFT";
    public static final String IS_STICKYNOTES_TAB_ON_LEFT = "IMAGINGUI_IS_STICKYNOTES_TAB_ON_LEFT";
}
