/*
 * Rule that stores whatever follows the first occurrence of the key in the count-th node
 * containing it, with the key matched without regard to case.
 */
package renreno;

public class SccRuleTextRemainder extends SccRule {
   public SccRuleTextRemainder(String ruleName, String ruleKey) {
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
      String lc = (text != null) ? text.toLowerCase() : null;
      if (text != null && (idx=lc.indexOf(key)) != -1) {
         if (--count <= 0) {
            // Text that ends right at the key gives an empty value, not null. For example, key
            // "to:" in "Sent to:" yields "" and still ends the search with CONTIN_DONE.
            value = text.substring(idx+key.length());
            return SccSearchCallback.CONTIN_DONE;
         }
      }
      return SccSearchCallback.CONTIN_CONTINUE;
   }
   public int allText(String tagName, String text) {
      return SccSearchCallback.CONTIN_SEQUENCEERROR;
   }
   public static Object idcVersionInfo(Object pArg) {
      return "releaseInfo=dev,releaseRevision=$Rev: 88053 $";
   }
}
