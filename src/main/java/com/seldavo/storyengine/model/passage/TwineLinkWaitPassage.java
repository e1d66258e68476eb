/*
 * A placeholder passage with tId WAITLINK that wraps a parent passage: it reuses the parent's link
 * Vector and reports the parent's root name instead of its own.
 */
package com.seldavo.storyengine.model.passage;

import android.support.annotation.NonNull;
import android.util.Log;

public class TwineLinkWaitPassage extends TwinePassage {
    private static final String TYPE = TwineLinkWaitPassage.class.getSimpleName();

    private final TwinePassage parent;

    public TwinePassage getParent() {
        return parent;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getRootName() {
        return parent.getRootName();
    }

    public TwineLinkWaitPassage(@NonNull TwinePassage parent) {
        tId = "WAITLINK";
        rawContent = "WAITLINK";
        content = "WAITLINK";
        this.parent = parent;
        // This is the same Vector object, not a copy, so link changes on either passage show up on
        // both.
        links = parent.links;

        if ("WAITLINK".equalsIgnoreCase(getRootName())) {
            Log.e(this.getClass().getSimpleName(), "Created a TwineLinkWaitPassage with an invalid parent, THIS WILL CORRUPT SAVE DATA; ignoring.");
        }
    }
}
