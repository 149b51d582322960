/*
 * Rule that, in two steps, captures the whole text of a node containing its key. The match ignores
 * case because both key and text are lowercased.
 */
package renreno;

public class SccRuleTextAllFull extends SccRule {
   public SccRuleTextAllFull(String ruleName, String ruleKey) {
      name = ruleName;
      key = ruleKey.toLowerCase();
   }
   public int execute(SccRequest req, SccDocument doc) {
      int sts = doc.findNode(this);
      if (sts == SccSearchCallback.CONTIN_DONE) {
         return 1;
      } else {
         return 104;
      }
   }
   /**
    * A match decrements count, and once it reaches zero or below the rule answers
    * CONTIN_GETALLTEXT instead of setting value at once. For example, count 1 fires on the first
    * match.
    */
   public int checkNode(String tagName, String text) {
      int idx;
      String lc = (text != null) ? text.toLowerCase() : null;
      if (text != null && (idx=lc.indexOf(key)) != -1) {
         if (--count <= 0) {
            return SccSearchCallback.CONTIN_GETALLTEXT;
         }
      }
      return SccSearchCallback.CONTIN_CONTINUE;
   }
   public int allText(String tagName, String text) {
      int idx;
      String lc = text.toLowerCase();
      if ((idx=lc.indexOf(key)) != -1) {
         value = text; // store the text containing the full match
         return SccSearchCallback.CONTIN_DONE;
      }
      return SccSearchCallback.CONTIN_SEQUENCEERROR;
   }
   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
