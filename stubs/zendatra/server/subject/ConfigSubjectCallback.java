/* Stand-in of the host server core: the config subject. */
package zendatra.server.subject;

public class ConfigSubjectCallback extends zendatra.server.SubjectCallbackAdapter
{
}
