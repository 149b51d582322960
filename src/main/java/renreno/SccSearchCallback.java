/*
 * Contract between a document search and a rule: checkNode gets each node's tag and text, and
 * allText gets follow-up text. Both answer with a CONTIN_ code that tells the search how to go on.
 */
package renreno;

public interface SccSearchCallback {
   public static final int CONTIN_UNDEF                = 0;
   public static final int CONTIN_DONE                 = 1;
   public static final int CONTIN_CONTINUE             = 2;
   public static final int CONTIN_ABORT                = 3;
   public static final int CONTIN_GETALLTEXT           = 4;
   public static final int CONTIN_GETNEXT              = 5;
   public static final int CONTIN_GETALLNEXT           = 6;
   public static final int CONTIN_SEQUENCEERROR        = 7;
   public static final String IDC_VERSION_INFO         = "releaseInfo=dev,releaseRevision=$Rev: 88053 $";

   public int checkNode(String nodeTag, String nodeText);
   public int allText(String nodeTag, String nodeText);
}
