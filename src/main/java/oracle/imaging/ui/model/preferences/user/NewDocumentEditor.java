/*
 * Enum-valued user preference choosing which editor opens new documents, shown in the user info
 * section with a localized label for each choice.
 */
package oracle.imaging.ui.model.preferences.user;

import oracle.imaging.ui.model.preferences.userPreference.EnumSelectUserPreference;

public class NewDocumentEditor extends EnumSelectUserPreference {

    public enum EditorType { DEFAULT, NORMAL, PREVIEW }

    public NewDocumentEditor() {
        // The super constructor receives EditorType.DEFAULT, while getDefaultValue returns
        // EditorType.NORMAL.
        super(USER_PREFERENCE_KEY, EditorType.class, EditorType.DEFAULT);
        String prompt = getResourceStrings().getUserCommonString("PREF_NEW_DOCUMENT_EDITOR");
        String section = getResourceStrings().getUserCommonString("PREF_SECTION_USER_INFO");
        String icon = "/Images/viewdiscussions_qualifier.png";
        initialize(section, prompt, icon, Boolean.TRUE);
    }

    protected Object getDefaultValue() {
        return EditorType.NORMAL;
    }

    /**
     * Maps each constant to its own resource string, for example PREVIEW to
     * PREF_NEW_DOCUMENT_EDITOR_PREVIEW. The default branch is reached only by a constant not
     * listed here.
     */
    @Override
    public String toDisplayString(Enum obj) {
        EditorType pos = (EditorType) obj;
        switch (pos) {
            case DEFAULT:
                return getResourceStrings().getUserCommonString("PREF_NEW_DOCUMENT_EDITOR_DEFAULT");
            case NORMAL:
                return getResourceStrings().getUserCommonString("PREF_NEW_DOCUMENT_EDITOR_NORMAL");
            case PREVIEW:
                return getResourceStrings().getUserCommonString("PREF_NEW_DOCUMENT_EDITOR_PREVIEW");
            default:
                return super.toDisplayString(obj);
        }
    };

    public static final String USER_PREFERENCE_KEY = "IMAGINGUI_PREFSEC_USER_PERSONAL.IMAGINGUI_PREF_NEW_DOCUMENT_EDITOR";
}
