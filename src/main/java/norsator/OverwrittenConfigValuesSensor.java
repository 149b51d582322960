/*
 * Publishes one monitoring noun per overwritten configuration key, created as a child of a shared
 * root noun, with three string states that each call to addOverwrittenConfigValue replaces with
 * the latest key name, value and events.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class OverwrittenConfigValuesSensor {

	protected Noun dmsOverwrittenConfigValue = Noun.create("/dmsOverwrittenConfigValue");
	protected Noun overwrittenConfigValue;
	private State keyName;
	private State keyValue;
	private State keyEvents;

	OverwrittenConfigValuesSensor(String ekeyName) {
		// The key name passed by the caller becomes the child noun's name, so each instance
		// reports under its own entry.
		overwrittenConfigValue = Noun.create(dmsOverwrittenConfigValue, ekeyName, "CS_OverwrittenConfigValue");
		keyName = State.create(overwrittenConfigValue, "keyName",(byte) 5, "", "Key Name");
		keyValue = State.create(overwrittenConfigValue, "keyValue",(byte) 5, "", "Key Value");
		keyEvents = State.create(overwrittenConfigValue, "keyEvents",(byte) 5, "", "Key Events");
	}

	public void addOverwrittenConfigValue(String keyName, String keyValue, String keyEvents) {
		this.keyName.update(keyName);
		this.keyValue.update(keyValue);
		this.keyEvents.update(keyEvents);
	}
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
	}
}
