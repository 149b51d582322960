/* Stand-in of the host server core: reads and writes binders; here the .hda text of ResourceUtils. */
package zendatra.serialize;

public class DataBinderSerializer
{
}
