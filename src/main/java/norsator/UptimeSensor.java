/*
 * Lazily creates one uptime noun with a single state that the constructor sets to 0 and that
 * updateUpTimeCount later overwrites with a caller-formatted uptime string; access goes through
 * getInstance since the constructor is private.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class UptimeSensor {
   private static volatile UptimeSensor m_dmsUptimeSensor;
   private static Object m_singletonupTimeSensor = new Object();

   public static UptimeSensor getInstance()
   {
     if (m_dmsUptimeSensor == null) {
       synchronized (m_singletonupTimeSensor) {
         if (m_dmsUptimeSensor == null) {
           m_dmsUptimeSensor = new UptimeSensor();
         }
       }
 
     }
     return m_dmsUptimeSensor;
   }


   protected Noun m_dmsUptime = Noun.create("/dmsUptime");
   /**
    * Built from the root noun declared just above, so these field initializers must stay in this
    * order, ahead of the state.
    */
   protected Noun m_genUptime = Noun.create(this.m_dmsUptime, "CS_uptime", "CS_UP_Time");

   private State m_upTimeState = State.create(this.m_genUptime, "csUpTime",(byte) 5, "", "Up time of the Content Server");


//
// A private constructor.
// Initialize the state.
//
private UptimeSensor() {
     this.m_upTimeState.update(0); }

   public void updateUpTimeCount(String uptime)
   {
     m_upTimeState.update(uptime);
   }

   public static Object idcVersionInfo(Object arg) {
     return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
   }
}
