/*
 * The viewer a transform engine works for (none on the server).
 */
package oracle.imaging.rendering.surfaces.session;

public interface ImagingViewer
{
}
