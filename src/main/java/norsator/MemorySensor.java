/*
 * A lazily created singleton with four DMS states under /dmsMemory/CS_Memory: total, free and
 * maximum memory, and the available processor count. MemoryQuery feeds them on each sample. Each
 * update method passes its value straight to one state.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class MemorySensor
{
	private static volatile MemorySensor memorySensor = null;
    private static Object singletonMemorySensor = new Object();
    

	public static MemorySensor getInstance() {
		// The outer check skips locking once the instance exists. The synchronized inner check
		// lets only one thread construct it.
		if( memorySensor == null ) {
			synchronized( singletonMemorySensor ) {
				if( memorySensor == null ) {
					memorySensor = new MemorySensor();
				}
			}
		}
		
		return memorySensor;
	}
	
	/**
	 * Built during construction, so the first getInstance call registers these nouns and states.
	 */
	protected Noun dmsMemory = Noun.create("/dmsMemory");
	protected Noun genMemory = Noun.create(dmsMemory, "CS_Memory", "CS_Memory");
	
	/**
	 * The three memory states share one numeric state kind because they take long byte counts; the
	 * processor state takes an int.
	 */
	private State totalMemory = State.create(genMemory, "totalMemory", (byte) 2,  "", "Total Memory");
	private State freeMemory = State.create(genMemory, "freeMemory", (byte) 2,  "", "Free Memory");
	private State maximumMemory = State.create(genMemory, "maximumMemory", (byte) 2, "", "Maximum Memory");
	private State availableProcessors = State.create(genMemory, "availableProcessors", (byte) 3, "", "Available Processors");
	
	/**
	 * Private, so the only instance is the one getInstance creates.
	 */
	private MemorySensor() {}
	
	public void updateTotalMemory( long totMem ) {
		totalMemory.update( totMem );
	}
	
	public void updateFreeMemory( long freeMem ) {
		freeMemory.update( freeMem );
	}
	
	public void updateMaximumMemory( long maxMem ) {
		maximumMemory.update( maxMem );
	}
	
	public void updateAvailableProcessors( int avProc ) {
		availableProcessors.update( avProc );
	}

    public static Object idcVersionInfo(Object ignore) {
        return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
    }
}
