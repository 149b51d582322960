/*
 * Rule that finds the count-th node containing the key, ignoring case, and stores the text handed
 * to allText after it answers CONTIN_GETNEXT, not the matching node's own text.
 */
package renreno;

public class SccRuleTextNext extends SccRule {
   public SccRuleTextNext(String ruleName, String ruleKey) {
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
      if (text != null) {
         String lc = text.toLowerCase();
         if ((idx=lc.indexOf(key)) != -1) {
            if (--count <= 0) {
               return SccSearchCallback.CONTIN_GETNEXT;
            }
         }
      }
      return SccSearchCallback.CONTIN_CONTINUE;
   }
   /**
    * value is taken as given, with no key check, unlike the remainder and full variants.
    */
   public int allText(String tagName, String text) {
      value = text;
      return SccSearchCallback.CONTIN_DONE;
   }
   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
