/*
 * Holds three string constants naming annotation categories, plus an accessor that returns a fixed
 * release-info string.
 */
package imaging.viewer.model.legacy;

public class AnnotConstants {

    public static final String STANDARD_ANNOT = "STANDARD";
    public static final String HIDDEN_ANNOT = "HIDDEN";
    public static final String RESTRICTED_ANNOT = "RESTRICTED";

    static public Object idcVersionInfo(Object o) {
        return "releaseInfo=dev,releaseRevision=$Rev: 122875 $";
    }
}
