/*
 * Supplies a fixed user name and password to a JAAS login. The constructor stores both, and handle
 * answers each NameCallback and PasswordCallback passed to it with those values. Any other
 * callback type is skipped silently rather than raising UnsupportedCallbackException. Every step
 * is written to the trace section named by ESigDefs.COMP_NAME_LC.
 */
package esig;

import zendatra.common.Report;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
javax.security.auth.callback.NameCallback           collect/show name information
                                                    NameCallback.getName
                                                    NameCallback.setName
                                                    
javax.security.auth.callback.PasswordCallback       collect/show password information
                                                    PasswordCallback.getPassword ()
                                                    PasswordCallback.getPassword (char[])
                                                    PasswordCallback.setPassword

 */

    
public class ESigLoginCallbackHandler  implements CallbackHandler
{
  /**
   * Values handed to every matching callback; password holds the caller's array itself, so later
   * changes to that array show up in what handle passes on.
   */
  private String name = null;
  private char[] password = null;


  public ESigLoginCallbackHandler (String username, char[] pwd)
  {
    name     = username  ;
    password = pwd       ;
        
    trace (false, "<constructor>", "Called with name = " + username + "; pwd = " + pwd);
  }

  /**
   * Walks the callbacks in order; with an empty array it only logs entry and exit, and a null
   * array would throw NullPointerException at length.
   */
  @Override
  public void handle (Callback[] callbacks) throws IOException, UnsupportedCallbackException
  {
    int         indx         ;
    Callback    cb           ;
    NameCallback ncb         ;
    PasswordCallback pcb     ;
    
    trace (false, "handle", "Function entry ...");

    for (indx = 0; indx < callbacks.length; indx++) 
    {
      cb = callbacks[indx];
      
      if (cb instanceof NameCallback)
      {
        trace (false, "handle", "Called by NameCallback ...");
        ncb = (NameCallback)cb;
        ncb.setName (name);
      }
      else if (cb instanceof PasswordCallback)
      {
        trace (false, "handle", "Called by PasswordCallback ...");
        pcb = (PasswordCallback)cb;
        pcb.setPassword (password);        
      }
    }    
    trace (false, "handle", "Normal exit");
  }
  
  public static Object idcVersionInfo( Object elemOrNull ) { return "releaseInfo=dev,releaseRevision=$Rev: 94881 $"; }



  /**
   * Prefixes msg with the runtime class and caller name, as in
   * esig.ESigLoginCallbackHandler.handle( ) - Normal exit, and sends it to Report.trace. It also
   * prints to standard output when force is true, but every call in this class passes false.
   */
  protected void trace (boolean force, String caller, String msg)
  {
    String  origin;
    String  fullMsg;

    origin    = (this.getClass ()).getName () + "." + caller + "( )"      ;
    fullMsg   = origin + " - " + msg;

    Report.trace (ESigDefs.COMP_NAME_LC, fullMsg, null);

    if (force)
    {
      System.out.println (fullMsg);
    }
  }  

}
