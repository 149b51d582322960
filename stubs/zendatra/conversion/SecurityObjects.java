/* Stand-in of the host server core: the keys a key loader loads. */
package zendatra.conversion;

public class SecurityObjects
{
}
