/*
 * One preference the preferences page shows: its section, prompt and icon, whether it is shown,
 * and its pending value, written by commit.
 */
package oracle.imaging.ui.model.preferences;

public interface ImagingPreference
{
    String getSection();

    String getPrompt();

    String getIcon();

    Boolean getRendered();

    /** Stores the value set since the last load. */
    void commit();

    /** Drops the value set since the last load. */
    void revert();
}
