/*
 * Marks a dialog initializer that handles several selected rows at once.
 */
package oracle.imaging.ui.model.menu;

public interface MultiSelectHandler
{
}
