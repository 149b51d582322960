/* Stand-in of the host server core: the option list subject. */
package zendatra.server.subject;

public class UserMetaOptListsSubjectCallback extends zendatra.server.SubjectCallbackAdapter
{
}
