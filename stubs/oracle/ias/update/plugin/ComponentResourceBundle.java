/* Stand-in of the upgrade framework: the base of a plug-in's message bundle (key, text pairs). */
package oracle.ias.update.plugin;

import oracle.core.ojdl.logging.MessageIdResourceBundle;

public abstract class ComponentResourceBundle extends MessageIdResourceBundle
{
}
