/*
 * A block of the framework's pages filled from the configuration: where on the page it stands and
 * how a metadata block shows its attributes (as a table, or else as labels and values).
 */
package oracle.imaging.axf.view;

public interface AxfWebBlock
{
  enum BlockLocation { LEFT_SIDEBAR, BOTTOM_PANEL }

  enum MetaDataStyle { TABLE }
}
