package com.seldavo.storyengine.sync.event;

import com.seldavo.storyengine.engine.TwineStoryState;

import org.json.JSONObject;

/**
 * Describes a simple interface for an event that can be synced between
 * instances of the story engine, such as:
 * <ul>
 * <li>Reset</li>
 * <li>Link Clicked</li>
 * </ul>
 *
 * Implementations of this interface should contain a <b>public static final String TYPE</b>
 * that instances of itself will return, so it can be tracked down later, for example:
 * <code>public static final String TYPE = "LinkClickedEvent";</code>
 *
 * Instances are built from JSON by a {@link TwineSyncEventFactory}, and apply their
 * instructions to the local instance provided to the {@link #execute(TwineStoryState)}
 * method.  All of them should identify which implementation generated them in the
 * <b>EVENT_TYPE</b> tag.  Additional details are added as needed by each implementation.
 */
public interface TwineSyncEvent {
	/**
	 * The key that represents the event type.  Each implementation should have a unique <b>TYPE</b>.
	 */
	String EVENT_TYPE = "EventType";

	/**
	 * Apply the instructions contained in this object to the passed in {@link TwineStoryState}.
	 *
	 * @param storyState The {@link TwineStoryState} instance to apply changes to.
	 * @return <b>true</b> to indicate success.
	 */
	boolean execute(TwineStoryState storyState);

	/**
	 * Builds a representation of this object as a {@link JSONObject}, so it can be transmitted
	 * to other TwineEngine instances.
	 *
	 * @return A {@link JSONObject} representing this event.
	 */
	JSONObject toJSON();
}
