/*
 * An event of a document's history, as the viewer lists it (none are read yet).
 */
package oracle.imaging.viewer.view;

import java.io.Serializable;

public class HistoryEvent implements Serializable
{
  private static final long serialVersionUID = 1L;
}
