/*
 * Rule that, in one step, stores the full text of the count-th node containing the key, compared
 * without regard to case.
 */
package renreno;

public class SccRuleTextFull extends SccRule {
   public SccRuleTextFull(String ruleName, String ruleKey) {
      this.name = ruleName;
      this.key = ruleKey.toLowerCase();
   }
   public int execute(SccRequest req, SccDocument doc) {
      int sts = doc.findNode(this);
      if (sts == SccSearchCallback.CONTIN_DONE) {
         return 1;
      } else {
         return 104;
      }
   }
   public int checkNode(String tagName, String text) {
      int idx;
      String lc = (text != null) ? text.toLowerCase() : null;
      if (text != null && (idx=lc.indexOf(key)) != -1) {
         // With count 3 the third node containing the key is stored, and earlier matches only
         // decrement count.
         if (--count <= 0) {
            value = text;
            return SccSearchCallback.CONTIN_DONE;
         }
      }
      return SccSearchCallback.CONTIN_CONTINUE;
   }
   /**
    * checkNode never asks for more text, so any call here is out of sequence and is answered with
    * CONTIN_SEQUENCEERROR.
    */
   public int allText(String tagName, String text) {
      return SccSearchCallback.CONTIN_SEQUENCEERROR;
   }
   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
