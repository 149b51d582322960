/*
 * Rule that finds the count-th node whose text contains the key, ignoring case, and then keeps
 * whatever text is passed to allText next.
 */
package renreno;

public class SccRuleTextAllNext extends SccRule {
   public SccRuleTextAllNext(String ruleName, String ruleKey) {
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
   public int checkNode(String tagName, String text) {
      int idx;
      if (text != null) {
         String lc = text.toLowerCase();
         if ((idx=lc.indexOf(key)) != -1) {
            if (--count <= 0) {
               return SccSearchCallback.CONTIN_GETALLNEXT;
            }
         }
      }
      return SccSearchCallback.CONTIN_CONTINUE;
   }

   /**
    * The supplied text is taken unchecked, so value is whatever follow-up text the search delivers
    * after CONTIN_GETALLNEXT, and it need not contain the key.
    */
   public int allText(String tagName, String text) {

      // Return the next content:
      value = text;
      return SccSearchCallback.CONTIN_DONE;
   }
   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
