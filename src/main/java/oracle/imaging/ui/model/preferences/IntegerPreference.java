/*
 * A preference whose value is a Integer.
 */
package oracle.imaging.ui.model.preferences;

public interface IntegerPreference extends ImagingPreference
{
    Integer getValue();
}
