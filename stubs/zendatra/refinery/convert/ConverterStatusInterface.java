/* Stand-in of the host server core: the status of a converter. */
package zendatra.refinery.convert;

public interface ConverterStatusInterface
{
}
