/* Stand-in of the host server core: the users subject. */
package zendatra.server.subject;

public class UsersSubjectCallback extends zendatra.server.SubjectCallbackAdapter
{
}
