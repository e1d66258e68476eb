package com.seldavo.storyengine.sync.event;

import android.util.Log;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwinePassage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A concrete implementation of the {@link TwineSyncEvent} interface.  This implementation
 * handles a link being clicked by the end user. It tracks the link clicked, and also
 * which passage it was located in.  This information is passed along via JSON.
 */
public class LinkClickedEvent implements TwineSyncEvent {
	/**
	 * The event type for this instance.
	 */
	public static final String TYPE = "LinkClickedEvent";
	/**
	 * JSON keys for this event. TwineSyncEventFactory reads the same keys, so renaming either one
	 * breaks decoding of events sent by other engine instances.
	 */
	public static final String PASSAGE_NAME = "PassageName";
	public static final String LINK_INDEX = "LinkIndex";

	private final String          passageName;
	private final int          linkIndex;

	/**
	 * Rejects a null name and a negative index. When the factory builds this from JSON, that
	 * IllegalArgumentException is caught there and turned into a null event.
	 */
	public LinkClickedEvent(String passageName, int linkIndex){
		if(passageName == null){
			throw new IllegalArgumentException("passageName must not be null.");
		}else if(linkIndex < 0){
			throw new IllegalArgumentException("linkIndex may not be less than 0.");
		}else{
			this.passageName = passageName;
			this.linkIndex = linkIndex;
		}
	}

	/**
	 * Simulate the user clicking the link at the specified link index.  If the passage for the given
	 * passage ID name cannot be found in the passed in {@link TwineStoryState}, the story history
	 * has been corrupted.  This implementation will attempt to "force" the story
	 * state to catch up by fast forwarding it at the beginning of this method.
	 * @param storyState The {@link TwineStoryState} instance to apply changes to.
	 * @return <b>true</b> to indicate success.
	 */
	@Override
	public boolean execute(TwineStoryState storyState){
		boolean result = false;
		if(storyState != null){
			// Fast forward the engine to the present first.  If the engine was
			// already at the end, this will do nothing.  If it was not, this
			// catches it up with the history being passed in.
			while(storyState.fastForwardImmediate()){
			}

			// The lookup runs after the fast forward, so a passage that only appears later in the
			// replayed history can be found.
			TwinePassage passage = storyState.passageForTitle(passageName);
			if(passage == null){
				Log.e(getClass().getSimpleName(), "Failed to apply " + TYPE + ", could not find passage for name ["
						+ passageName + "]; aborting, passage history may be corrupted.");
				return(result);
			}else{
				final List<TwineLink> links = passage.links;
				// Only the upper bound is checked because the constructor already rules out
				// negatives. For example, index 2 on a passage with two links returns false.
				if(links != null && links.size() > linkIndex){
					final TwineLink link = links.get(linkIndex);
					if(link != null){
						storyState.onLinkClicked(passage, link, linkIndex, true, false);
						result = true;
					}
				}
			}
		}
		// Also reached when the passage has no links, the index is past the end, or the link entry
		// is null.
		if(!result){
			Log.e(getClass().getSimpleName(),
					"Failed to apply " + TYPE + ", passed story state was null; aborting, passage history may be corrupted.");
		}
		return(result);
	}

	@Override
	public JSONObject toJSON(){
		JSONObject outputJSON = new JSONObject();
		try{
			outputJSON.put(EVENT_TYPE, TYPE);
			outputJSON.put(PASSAGE_NAME, passageName);
			outputJSON.put(LINK_INDEX, linkIndex);
		}catch (JSONException e){
			// Callers must handle a null return before sending.
			Log.w(getClass().getSimpleName(), "Unable to parse into JSONObject; returning null.", e);
			outputJSON = null;
		}
		return(outputJSON);
	}

	@Override
	public String toString(){
		return(passageName + " : " + linkIndex);
	}
}
