/*
 * Public data holder for one keyword: its document count, first paragraph and corpus frequency.
 */
package renreno;

public class SccKeyword {
    public String keyword;
    public int docCount;
    public int firstPara;
    public double corpusFreq;

    public static Object idcVersionInfo(Object param)
    {
        String retval = "";

        retval += "releaseInfo=dev";

        retval += ",releaseRevision=$Rev: 88053 $";

        return retval;
    }
}
