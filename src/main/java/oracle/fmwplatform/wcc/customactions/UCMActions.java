/*
 * Loads and runs a UCM provisioning script driver through reflection. runProvisioning first
 * confirms that the RIDC client class is on the classpath, then loads ScriptDriver, builds it from
 * the command-line arguments and calls its no-argument run method. Every failure is logged at
 * SEVERE and rethrown as a RuntimeException that carries only a message string.
 * parseInvocationTargetExcetion builds a readable message from exceptions thrown inside the
 * driver, and main simply delegates to runProvisioning.
 */
package oracle.fmwplatform.wcc.customactions;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.naming.NamingException;

public class UCMActions {
  
  private static final Logger log =
    Logger.getLogger(UCMActions.class.getName());
    
    
  public UCMActions() {
      log.info("UCMActions - Object Created.");
  }
    
  public static void runProvisioning(String[] args) {
      log.fine("UCMActions.runProvisioning - Start:");
      
      // Each argument is logged at FINE inside quotes, so leading or trailing spaces stay visible.
      for (int i = 0; i < args.length; ++i) {
          log.fine("UCMActions.runProvisioning Arg: '" + args[i] + "'");
      }
      
      Class scriptDriver;
      String msgStr;
      
      try {
          // This is only a presence check and the loaded class is discarded; a missing RIDC
          // library fails here, with a message naming it, before the driver is touched.
          Class.forName("oracle.stellent.ridc.IdcClient");
          log.fine("UCMActions.runProvisioning - Found RIDC Class");
      } catch (ClassNotFoundException cnfe) {
          msgStr="ClassNotFoundException: oracle.stellent.ridc.IdcClient- Make sure RIDC library is added to the classpath";
          log.log(Level.SEVERE,msgStr);
          throw new RuntimeException(msgStr);
      }
      Method scriptDriverRunMethod = null;
      scriptDriver = null;
      Object scriptDriverObject=null;
      
      try {
          scriptDriver = Class.forName("oracle.ucm.script.ScriptDriver");
      } catch (ClassNotFoundException cnfe) {
          msgStr="ClassNotFoundException: " +  cnfe.getMessage();
          log.log(Level.SEVERE,msgStr);
          throw new RuntimeException(msgStr);
      } catch (Exception ex) {
          msgStr="Exception: " + ex.getMessage();
          log.log(Level.SEVERE,msgStr);
          throw new RuntimeException(msgStr);
      }
      
      try {
          log.fine("UCMActions.runProvisioning invoke constructor");
          
          Constructor constructor = null;
          if (scriptDriver != null) {
              constructor = scriptDriver.getConstructor(String[].class);
          }
          if (constructor == null) {
              msgStr="NoConstructorFoundException: oracle.ucm.script.ScriptDriver.ScriptDriver(String[] args)";
              log.log(Level.SEVERE,msgStr);
              throw new RuntimeException(msgStr);
          }
          // The (Object) cast passes the whole array as the single String[] constructor argument;
          // without it, newInstance's varargs would spread the elements, so two arguments would
          // become a two-argument call that matches no constructor.
          scriptDriverObject = constructor.newInstance((Object) args);
          scriptDriverRunMethod = scriptDriverObject.getClass().getMethod("run");
          if (scriptDriverRunMethod != null) {
              log.fine("UCMActions.runProvisioning invoke run method");
              // Exceptions thrown inside the driver's constructor or run method arrive wrapped in
              // InvocationTargetException and are handled by the second catch below.
              scriptDriverRunMethod.invoke(scriptDriverObject);
          }
      } catch (NoSuchMethodException nsme) {
          msgStr="NoSuchMethodException: " +  nsme.getMessage();
          log.log(Level.SEVERE,msgStr);
          throw new RuntimeException(msgStr);
      } catch (InvocationTargetException invokeEx) {
          // custom method to handle the invocation exceptions and parse the exception for causes
          msgStr = parseInvocationTargetExcetion(invokeEx);
          log.log(Level.SEVERE,msgStr);
          throw new RuntimeException(msgStr);
      } catch (Exception e) {
          // Only the class name and message survive here; the stack trace and cause are not
          // attached to the RuntimeException.
          msgStr="Exception: " + e.getClass().getName() + ": " + e.getMessage();
          log.log(Level.SEVERE,msgStr);
          throw new RuntimeException(msgStr);
      }
     log.fine("UCMActions.runProvisioning - END");   
  }

  /**
   * Starts from the wrapper's own message (empty when null) and appends detail from the cause of
   * the wrapped exception: a NamingException's root-cause message, a ClassNotFoundException's
   * message, or otherwise the cause's message. For example, with a null wrapper message and a
   * NamingException cause whose root cause says "conn refused", the result is "conn refused".
   */
  private static String parseInvocationTargetExcetion(InvocationTargetException invokeEx) {
    String msgStr = invokeEx.getMessage();
    if (msgStr == null)
        msgStr="";
    
    log.fine("InvocationTargetException exception message");
    Throwable target = invokeEx.getTargetException();
    if (target != null) {
        Throwable cause=target.getCause();
        Throwable ex = target.getCause();
        if (ex instanceof NamingException) {
            log.fine("NamingException exception thrown");
            NamingException nameEx2 = (NamingException) ex;
            Throwable rootCause = nameEx2.getRootCause();
            String  rootCauseMsg;
            if (rootCause != null) {
                rootCauseMsg = rootCause.getMessage();
                if (rootCauseMsg != null)
                    msgStr += rootCauseMsg;
            }   
        }
        else if (ex instanceof ClassNotFoundException) {
            ClassNotFoundException cnfe = (ClassNotFoundException) ex;
            String rootCauseMsg="ClassNotFoundException: " + cnfe.getMessage();
            if (rootCauseMsg != null)
                msgStr = msgStr + rootCauseMsg;
                                                      
        }
        else {
          if (cause != null) {
              String causeMsg = cause.getMessage();
              if (causeMsg != null)
                  msgStr += causeMsg;
          } else {
              // When the wrapped exception has no cause, the whole result is replaced by its
              // toString, which drops any wrapper message.
              msgStr = target.toString();
          }
        }
    }
    return msgStr;
  }

  /**
   * Ignores its argument and always returns the same fixed key=value string.
   */
  public static Object idcVersionInfo(Object arg){
            return "releaseInfo=dev,releaseRevision=$Rev: 122311 $";
  }
  public static void main(String[] args) throws Exception {
        runProvisioning(args);
  }

}
