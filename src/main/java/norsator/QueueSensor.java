/*
 * Lazily creates a single queue-monitoring noun with two integer states, both zeroed at
 * construction, which callers overwrite through updateGenWWWCount and updateDoneCount; the
 * constructor is private, so getInstance is the only way to reach it.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

   public class QueueSensor {

       private static volatile QueueSensor dmsQueueSensor;
       private static Object singletonSensor = new Object();

       /**
        * Null is checked before and after taking the lock, so the lock is only taken until the
        * instance exists and only the first thread to enter constructs it.
        */
       public static QueueSensor getInstance() {
           if (dmsQueueSensor == null) {
               synchronized (singletonSensor) {
                   if (dmsQueueSensor == null)
                       dmsQueueSensor = new QueueSensor();
               }

           }
           return dmsQueueSensor;
       }

       // Define a Noun
       protected Noun dmsQueue = Noun.create("/dmsQueue");
       protected Noun genQueue = Noun.create(dmsQueue, "CS_Queue", "CS_InboundRefineryQueue");

       // Define some states
       private State docsInGenWWWState = State.create(genQueue, "docsInGenWWWState",
               (byte) 3, "", "No .of files in GenWWW state");
       private State docsWaitingToBeIndexed;


       //
       // A private constructor.
       // Initialize the state.
       //
       private QueueSensor() {
           // Field initializers have already run here, so this state exists, while the second
           // state must be created in the constructor before it can be zeroed.
           docsInGenWWWState.update(0);
           docsWaitingToBeIndexed = State.create(genQueue, "docsWaitingToBeIndexedInDoneState",
                   (byte) 3, "", "No. of files waiting to be indexed in Done State");
           docsWaitingToBeIndexed.update(0);

       }

       public void updateGenWWWCount(int genWWWCount) {
           this.docsInGenWWWState.update(genWWWCount);
       }
       public void updateDoneCount(int doneCount) {
    	   this.docsWaitingToBeIndexed.update(doneCount);
       }
       public static Object idcVersionInfo(Object arg)
   	   {
   		return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
   	   }
}
