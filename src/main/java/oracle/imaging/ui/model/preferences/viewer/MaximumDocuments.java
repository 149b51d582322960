/*
 * Integer user preference limiting how many documents the viewer handles, presented with bounds 0
 * to 99. Its default is read from system configuration through IpmSystemConfig. If that value is
 * null or reading it throws ImagingException, the default becomes 25.
 */
package oracle.imaging.ui.model.preferences.viewer;

import oracle.imaging.ImagingException;
import oracle.imaging.config.IpmSystemConfig;
import oracle.imaging.ui.model.preferences.userPreference.IntegerUserPreference;

public class MaximumDocuments extends IntegerUserPreference
{
    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_VIEWER.IMAGINGUI_PREF_MAXUMUM_DOCUMENTS";
    static String PROMPT = "VIEWER_PREFERENCES_MAXIMUM_DOCUMENTS_LABEL";
    static String SECTION = "PREF_SECTION_VIEWER";
    static String ICON = "/Images/viewdiscussions_qualifier.png";
    static String SYS_DEFUALT_METHOD = "getViewerMaximumDocuments";
    private static Integer DEFAULT_VALUE = 25;

    /** Bounded Range for the maximum number of documents: zero (0) to 99 */
    public MaximumDocuments()
    {
        // The 0 passed here is separate from the range; the range goes to initialize at the end of
        // the constructor.
        super(USER_PREFERENCE_KEY, 0);
        String prompt = 
            getResourceStrings().getUserViewerString("VIEWER_PREFERENCES_MAXIMUM_DOCUMENTS_LABEL");
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_VIEWER");
        String icon = "/Images/viewdiscussions_qualifier.png";
        initialize(section,
                   prompt,
                   icon,
                   Boolean.TRUE,
                   0,
                   99);
    }

    /**
     * Return the default value for this preference, from system mbean. 
     * @return Object - The default.
     */
    protected Object getDefaultValue()
    {
        Integer sysValue;
        try
        {
            // A fresh IpmSystemConfig is created on every default lookup; only ImagingException is
            // caught.
            sysValue = new IpmSystemConfig().getViewerMaximumDocuments();
            if (sysValue==null)
            {
                logger.finest("Null value returned for ViewerMaximumDocuments property from system MBean. Returning "
                                   + DEFAULT_VALUE);
                // With no system value the result is 25, which lies inside the 0 to 99 range.
                sysValue = DEFAULT_VALUE;
            }
        }
        catch (ImagingException ex)
        {
            logger.finest("Exception when getting ViewerMaximumDocuments property from system MBean. Returning "
                               + DEFAULT_VALUE);
            sysValue = DEFAULT_VALUE;
        }
        logger.fine("Returning ViewerMaximumDocuments = " + sysValue);
        // The system value is returned without being clamped, so a system setting of, say, 150 is
        // passed on as is.
        return sysValue;
    }

}
