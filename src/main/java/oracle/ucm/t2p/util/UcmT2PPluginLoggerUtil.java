/*
 * Sends plugin log output through one shared T2PPluginLogger that is obtained in the static
 * initializer. The *Id methods turn a message key and optional arguments into text with
 * UcmT2PPluginResourceUtil.getMessage, then pass it to the matching *Message method. That method
 * hands the text and the component type to the logger at info, trace, severe or error/cause/action
 * level. Overloads without argument arrays forward null, which the resource utility replaces with
 * an empty array.
 */
package oracle.ucm.t2p.util;

import oracle.as.t2p.sdk.util.T2PPluginLogger;

public class UcmT2PPluginLoggerUtil {

    /**
     * Shared by every method and set once during class initialisation, before any static method
     * can run.
     */
    static T2PPluginLogger logger;
    
    static {
        if (logger == null) {
            logger = T2PPluginLogger.getPluginLogger();
        }
    }

    public static void logErrorCauseActionId(String id, String componentType) {
        // All three parts are looked up with no arguments.
        logErrorCauseActionId(id, null, null, null, componentType);
    }

    public static void logErrorCauseActionId(String id,
                                             Object[] err_object, 
                                             Object[] cause_object,
                                            Object[] action_object, String componentType) {
        // One id yields three keys. For example, "CLONE-102000" becomes CLONE-102000-ERR, -CAUSE
        // and -ACTION, and each key is formatted with its own argument array before the three
        // texts are logged together.
        logErrorCauseActionMessage(UcmT2PPluginResourceUtil.getMessage(id + "-ERR", err_object), UcmT2PPluginResourceUtil.getMessage(id +
                                  "-CAUSE",
                                           cause_object),UcmT2PPluginResourceUtil.getMessage(id + "-ACTION", action_object), componentType);
    }
    
    public static void logErrorCauseActionMessage(String errorMessage, String causeMessage, String actionMessage, String componentType) {
          logger.logErrorCauseAction(errorMessage, causeMessage,actionMessage, componentType);
      }

    public static void logInfoId(String id, String componentType) {
        logInfoId(id, null, componentType);
    }

    public static void logInfoId(String id, Object[] info_object, String componentType) {
        logInfoMessage(UcmT2PPluginResourceUtil.getMessage(id, info_object), componentType);
    }

    public static void logInfoMessage(String message, String componentType) {
      // Info messages are also echoed to standard output, in addition to the plugin log.
      System.out.println("message="+message);
      if(logger == null) {
        System.out.println("logger is null");
      }
      logger.logInfo(message, componentType);
    }

    public static void logTraceId(String id, String componentType) {
        logTraceId(id, null, componentType);
    }

    public static void logTraceId(String id, Object[] trace_object, String componentType) {
        logTraceMessage(UcmT2PPluginResourceUtil.getMessage(id, trace_object), componentType);
    }

    public static void logTraceMessage(String message, String componentType) {
        logger.logTrace(message, componentType);
    }

    public static void logSevereId(String id, String componentType) {
        logSevereId(id, null, componentType);
    }

    /**
     * The parameter trace_object carries the arguments for a severe message, despite its name.
     */
    public static void logSevereId(String id, Object[] trace_object, String componentType) {
        logSevereMessage(UcmT2PPluginResourceUtil.getMessage(id, trace_object),
            componentType);
    }

    public static void logSevereMessage(String message, String componentType) {
        logger.logSevere(message, componentType);
    }
    
    public static Object idcVersionInfo(Object o){
      return "releaseInfo=dev,releaseRevision=$Rev: 120086 $";
    }
}
