/*
 * Lazily creates one schema-cache noun whose three states hold the cache size and amount used as
 * strings and the item count as an integer; callers obtain it through getInstance and push new
 * readings with the update methods, each of which replaces the previous value.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

   public class SchemaCacheSensor {

       private static volatile SchemaCacheSensor schemaCacheSensor;
       private static Object singletonSchemaCacheSensor = new Object();

       /**
        * The second null test inside the lock stops two racing threads from both constructing the
        * sensor.
        */
       public static SchemaCacheSensor getInstance() {
           if (schemaCacheSensor == null) {
               synchronized (singletonSchemaCacheSensor) {
                   if (schemaCacheSensor == null)
                	   schemaCacheSensor = new SchemaCacheSensor();
               }

           }
           return schemaCacheSensor;
       }

       // Define a Noun
       protected Noun dmsSchema = Noun.create("/dmsSchema");
       /**
        * Field initializers run in textual order, so the root noun must be declared before this
        * child and the states after it.
        */
       protected Noun genSchema = Noun.create(dmsSchema, "CS_Schema", "CS_SchemaCache");

       // Define some states
       private State cacheSize = State.create(genSchema, "cacheSize",
               (byte) 5, "", "Size of the Schema Cache");
       private State amountUsed = State.create(genSchema, "amountUsed",
               (byte) 5, "", "Amount of the Schema Cache Used");
       private State numberOfItems = State.create(genSchema, "numberOfItems",
               (byte) 3, "", "Number of Items in the Cache");

       //
       // A private constructor.
       //
       private SchemaCacheSensor() {

       }

       public void updateCacheSize(String size) {
           this.cacheSize.update(size);
       }
       public void updateAmountUsed(String amount) {
    	   this.amountUsed.update(amount);
       }
       public void updateNumberOfItems(int N) {
    	   this.numberOfItems.update(N);
      }

       public static Object idcVersionInfo(Object arg)
   	   {
   		return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
   	   }
}
