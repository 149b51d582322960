/*
 * Holds one field's rule list and runs the rules against a document in order. The first rule that
 * fires with an acceptable value supplies the field's value.
 */
package renreno;

import zendatra.common.Report;
import zendatra.common.ServiceException;

public class SccRequest {
  public SccRule[] ruleList;
  public String fieldName;
  /**
   * -1 and the other defaults apply until a caller sets these fields.
   */
  public int length = -1;
  public boolean useDefault = false;
  public String defaultValue = null;
  // the following fields are set as the result of calling the execute() method
  // of this class.
  public int status;
  public String value;
  /**
   * Index of the winning rule in ruleList, set only when status becomes 1.
   */
  public int whichRuleFired;

  public SccRequest() {
  }

  public void execute( SccDocument doc ) throws ServiceException
  {
    trace(false, "execute", "Commence execute loop for " + fieldName + " searching " + ruleList.length + " rules");
    for( int i = 0; i < ruleList.length; ++i )
    {
      SccRule rule = ruleList[i];
      // Only a return of 1 counts as firing; any other code moves on to the next rule.
      int sts = rule.execute( this, doc );
      // 1: the rule fired
      if( sts == 1 )
      {
        trace(false, "execute", "Rule " + i + " fired - value = " + rule.value );

        // When m_requireNonBlank is on, a whitespace-only value is skipped and later rules still
        // get a chance.
        int trimlen = rule.value.trim().length();
        if( trimlen == 0 && SccDataBinder.m_requireNonBlank ){
            trace(false, "execute", "Rule returned blank value - rejecting according to RequireNonBlank runtime setting" );
        }
        else {
            whichRuleFired = i;
            value = rule.value;
            status = 1;
            return;
        }
      }
    }

    trace(false, "execute", "No Rule Fired for field " + fieldName );

    // 103: no rule fired
    status = 103;
  }

  public static Object idcVersionInfo(Object param)
  {
    String retval = "";

    retval += "releaseInfo=dev";

    retval += ",releaseRevision=$Rev: 88053 $";

    return retval;
  }

  /**
   * Always writes to the renreno trace section. force also prints the message to
   * standard output.
   */
  protected void trace(boolean force, String function, String msg) {
    String origin = this.getClass().getName() + "." + function + "( )";
    String fullMsg = origin + " - " + msg;
    Report.trace("renreno", fullMsg, null);
    if(force) {
      System.out.println(fullMsg);
    }
  }

}
