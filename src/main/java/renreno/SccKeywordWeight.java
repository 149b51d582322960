package renreno;

/**
 * Public holder for a keyword weight and its always and never flags, which start out false.
 */
public class SccKeywordWeight {
    public int weight;
    public boolean always = false;
    public boolean never = false;

    public static Object idcVersionInfo(Object param)
    {
        String retval = "";

        retval += "releaseInfo=dev";

        retval += ",releaseRevision=$Rev: 88053 $";

        return retval;
    }
}
