/*
 * A preference whose value is a Boolean.
 */
package oracle.imaging.ui.model.preferences;

public interface BooleanPreference extends ImagingPreference
{
    Boolean getValue();
}
