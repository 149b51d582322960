/* Stand-in of the host server core: the server's handler of time zone lists, which a component may provide. */
package zendatra.shared.localization;

public interface SharedLocalizationHandler
{
}
