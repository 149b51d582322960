/* Stand-in of the platform support library: the platform's support could not be had. */
package oracle.jrf;

public class PortabilityLayerException extends RuntimeException
{
}
