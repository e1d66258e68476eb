package com.seldavo.storyengine.sync.event;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A factory for producing {@link TwineSyncEvent} instances.  This factory
 * takes a properly formatted JSONObject event instruction set, and returns
 * a concrete instance of the correponding instance.  If the implementation
 * to match it up with cannot be found, null is returned.
 *
 * @see TwineSyncEvent for more details.
 */
public class TwineSyncEventFactory {
	/**
	 * Given a properly formatted {@link JSONObject} containing all of the information necessary
	 * to create the corresponding {@link TwineSyncEvent} implementation, return the
	 * new instance.  If the instance cannot be created because the JSON is malformed,
	 * the event type is unknown, or because any {@link Exception} is throw during any point
	 * in the process, returns <b>null</b>.
	 *
	 * @param eventJson
	 * @return A concrete {@link TwineSyncEvent} implementation based on the passed in parameters.
	 *
	 * If it cannot be created from the passed in data successfully, <b>null</b> is returned.
	 */
	public static TwineSyncEvent fromJSON(JSONObject eventJson){
		TwineSyncEvent event = null;
		try{
			// A missing EVENT_TYPE key makes getString throw JSONException. A null eventJson
			// throws NullPointerException, which the generic catch below handles. Either way the
			// result is null.
			String eventType = eventJson.getString(TwineSyncEvent.EVENT_TYPE);
			// The case labels are the compile-time TYPE constants. A new TwineSyncEvent
			// implementation needs its own case here, or it falls to default and yields null.
			switch (eventType){
			case LinkClickedEvent.TYPE:
				event = linkClickedEventFromJSON(eventJson);
				break;
			case ResetEvent.TYPE:
				event = resetEventFromJSON(eventJson);
				break;
			default:
				Log.w(TwineSyncEventFactory.class.getSimpleName(),
						"Unable to build TwineSyncEvent instance from JSON, event type [" + eventType + "] is not a recognized type; returning null.");
				break;
			}
		}catch (JSONException e){
			// eventJson is non-null here, because getString got far enough to throw.
			Log.w(TwineSyncEventFactory.class.getSimpleName(), "Unable to build TwineSyncEvent instance from JSON [" + eventJson.toString()
					+ "]; returning null.", e);
		}catch (Exception e){
			// String.valueOf is used because this path also covers a null eventJson. It also
			// covers an IllegalArgumentException from the LinkClickedEvent constructor.
			Log.w(TwineSyncEventFactory.class.getSimpleName(), "Unable to build TwineSyncEvent instance from JSON [" + String.valueOf(eventJson)
					+ "]; due to Exception (see stack trace); returning null.", e);
		}
		return(event);
	}

	/**
	 * Convert the passed in {@link JSONObject} into a concrete {@link LinkClickedEvent}. If
	 * the JSON is null, returns <b>null</b>.
	 *
	 * @param eventJson
	 * @return The new {@link LinkClickedEvent} instance, or <b>null</b> if unable to generate it.
	 * @throws JSONException
	 */
	private static LinkClickedEvent linkClickedEventFromJSON(JSONObject eventJson)
			throws JSONException{
		LinkClickedEvent event = null;
		if(eventJson != null){
			String passageName = eventJson.getString(LinkClickedEvent.PASSAGE_NAME);
			// A negative index read here passes parsing but is rejected by the constructor.
			int linkIndex = eventJson.getInt(LinkClickedEvent.LINK_INDEX);
			event = new LinkClickedEvent(passageName, linkIndex);
		}
		return(event);
	}

	/**
	 * Convert the passed in {@link JSONObject} into a concrete {@link ResetEvent}. If
	 * the JSON is null, returns <b>null</b>.
	 *
	 * @param eventJson
	 * @return The new {@link ResetEvent} instance, or <b>null</b> if unable to generate it.
	 * @throws JSONException
	 */
	private static ResetEvent resetEventFromJSON(JSONObject eventJson)
			throws JSONException{
		ResetEvent event = null;
		if(eventJson != null){
			// A reset carries no fields beyond its type, so nothing else is read.
			event = new ResetEvent();
		}
		return(event);
	}

}
