/*
 * Reports removed settings the same way as overwritten config values: each instance owns one child
 * noun named after a key under a common root, and addRemovedSetting overwrites its three string
 * states, so only the latest call's values show.
 */
package norsator;

import oracle.dms.instrument.Noun;
import oracle.dms.instrument.State;

public class RemovedSettingsSensor {

	protected Noun dmsRemovedSetting = Noun.create("/dmsRemovedSetting");
	protected Noun removedSetting;
	private State keyName;
	private State keyValue;
	private State keyEvents;

	RemovedSettingsSensor(String ekeyName) {
		// The key name passed by the caller names the child noun.
		removedSetting = Noun.create(dmsRemovedSetting, ekeyName, "CS_RemovedSetting");
		keyName = State.create(removedSetting, "keyName",(byte) 5, "", "Key Name");
		keyValue = State.create(removedSetting, "keyValue",(byte) 5, "", "Key Value");
		keyEvents = State.create(removedSetting, "keyEvents",(byte) 5, "", "Key Events");
	}
	public void addRemovedSetting(String keyName, String keyValue,String keyEvents) {
		this.keyName.update(keyName);
		this.keyValue.update(keyValue);
		this.keyEvents.update(keyEvents);
	}
	public static Object idcVersionInfo(Object arg)
	{
		return "releaseInfo=dev,releaseRevision=$Rev: 98047 $";
	}
}
