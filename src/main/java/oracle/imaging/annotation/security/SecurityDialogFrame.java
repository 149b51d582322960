/*
 * The viewer's dialog choosing an annotation's security level. The levels it offers are handed to
 * the viewer as one string: each level (standard, restricted, hidden) 1 where the user may use it,
 * else 0, e.g. "110".
 */
package oracle.imaging.annotation.security;

public class SecurityDialogFrame
{
    public static String generateEnableSecurityLevelsString(boolean standard, boolean restricted, boolean hidden)
    {
        return (standard ? "1" : "0") + (restricted ? "1" : "0") + (hidden ? "1" : "0");
    }
}
