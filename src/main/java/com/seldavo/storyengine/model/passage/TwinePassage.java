/*
 * Base model for one story passage: its text, outgoing links, conditions, variable updates and
 * other pending effects. Link clicks are handed off to the shared TwineStoryState. Subclasses
 * override getType and getRootName, and TwinePassageFactory serializes the fields with Gson.
 */
package com.seldavo.storyengine.model.passage;

import android.content.Context;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.TwineConditional;
import com.seldavo.storyengine.model.TwineOperation;
import com.seldavo.storyengine.model.link.TwineLink;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class TwinePassage {
    private static final String TYPE = TwinePassage.class.getSimpleName();

    public String getType() {
        return TYPE;
    }

    public String tId;

    public Vector<TwineLink> links = new Vector<>();
    public String content;
    public String rawContent;

    public Vector<TwineConditional> conditions = new Vector<>();
    public Map<String, TwineOperation> variablesToChange = new HashMap<>();
    public Map<String, Object> messagesToShow = new HashMap<>();
    public Vector<Object> eventsToBeTriggered = new Vector<>();
    public Vector<Object> specialistsToAdd = new Vector<>();
    public boolean notificationSent = false;

    /**
     * Compares only tId and ignores case, so 'Start' and 'START' are equal here; this method does
     * not override equals or hashCode.
     */
    public boolean isEqual(final Object obj) {
        return obj instanceof TwinePassage
                && this.tId.equalsIgnoreCase(((TwinePassage) obj).tId);
    }

    /**
     * Out-of-range indexes and null links return silently; otherwise the click is passed on with
     * this passage, the link and its index.
     */
    public void onLinkClicked(final Context context, final int linkIndex, final boolean enterFast) {
        if (links == null ||
                linkIndex < 0 ||
                linkIndex >= links.size()) {
            return;
        }

        TwineLink link = links.get(linkIndex);
        if (link == null) {
            return;
        }

        TwineStoryState storyState = TwineStoryState.sharedManager(context);
        storyState.onLinkClicked(this, link, linkIndex, enterFast, true);

    }

    public String getRootName() {
        return tId;
    }
}
