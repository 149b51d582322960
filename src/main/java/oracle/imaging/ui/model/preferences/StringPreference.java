/*
 * A preference whose value is a String.
 */
package oracle.imaging.ui.model.preferences;

public interface StringPreference extends ImagingPreference
{
    String getValue();
}
