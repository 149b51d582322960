/* Stand-in of the platform security API: the subject of the current call. */
package oracle.security.jps.util;

public class SubjectUtil
{
}
