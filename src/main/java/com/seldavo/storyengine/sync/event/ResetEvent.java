package com.seldavo.storyengine.sync.event;

import android.util.Log;

import com.seldavo.storyengine.engine.TwineStoryState;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete implementation of the {@link TwineSyncEvent} interface.  This implementation
 * handles a reset being initiated by the end user.  It is an extremely simple implementation,
 * and simply notifies remote story progress syncs that they should start over at the beginning.
 */
public class ResetEvent implements TwineSyncEvent {
	/**
	 * The event type for this {@link TwineSyncEvent} implementation.
	 */
	public static final String TYPE = "ResetEvent";

	/**
	 * Execute the reset.  Returns <b>false</b> only if the passed story state is null.
	 * @param storyState The {@link TwineStoryState} instance to apply changes to.
	 * @return <b>true</b> to indicate success.
	 */
	@Override
	public boolean execute(TwineStoryState storyState){
		// Starts as true, so once a story state is given this event always reports success. Only a
		// null state returns false.
		boolean result = true;
		if(storyState != null){
			storyState.reset(true, false);

		}else{
			result = false;
		}
		return(result);
	}

	@Override
	public JSONObject toJSON(){
		JSONObject outputJSON = new JSONObject();
		try{
			outputJSON.put(EVENT_TYPE, TYPE);
		}catch (JSONException e){
			Log.w(getClass().getSimpleName(), "Unable to parse into JSONObject; returning null.", e);
			// Returns null when the put fails, so callers must null-check before sending.
			outputJSON = null;
		}
		return(outputJSON);
	}

}
