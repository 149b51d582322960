/*
 * Translates a stored document into page images: a multi-page TIFF of the pages asked for (all
 * when none are), in colour or not, written to a file whose path is returned.
 */
package oracle.imaging.render;

import oracle.imaging.RenderingException;

public interface RenderAgent
{
  String performTranslation(String sourceFile, int[] pages, boolean useColor) throws RenderingException;
}
