/*
 * Lazily creates one workflow noun with a single integer state counting documents in workflow;
 * callers reach it through getInstance and overwrite the count with updateDocumentsInWorkflow.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

   public class WorkflowSensor {

       private static volatile WorkflowSensor workflowSensor;
       private static Object singletonWorkflowSensor = new Object();

       /**
        * Null is tested again under the lock so that threads racing past the first check still
        * construct only one sensor.
        */
       public static WorkflowSensor getInstance() {
           if (workflowSensor == null) {
               synchronized (singletonWorkflowSensor) {
                   if (workflowSensor == null)
                       workflowSensor = new WorkflowSensor();
               }

           }
           return workflowSensor;
       }

       // Define a Noun
       protected Noun dmsWorkflow = Noun.create("/dmsWorkflow");
       /**
        * The root noun is declared first because this child is built from it during field
        * initialization.
        */
       protected Noun genWorkflow = Noun.create(dmsWorkflow, "CS_Workflow", "CS_Workflow");

       // Define some states
       private State documentsInWorkflow = State.create(genWorkflow, "documentsInWorkflow",
               (byte) 3, "", "Number of Documents in Workflow");

       //
       // A private constructor.
       //
       private WorkflowSensor() {

       }

       public void updateDocumentsInWorkflow(int docsInWf) {
           this.documentsInWorkflow.update(docsInWf);
       }
       public static Object idcVersionInfo(Object arg)
   	   {
   		return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
   	   }
}
