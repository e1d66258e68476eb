/*
 * Passage subclass that differs from TwinePassage only in the type name getType reports.
 */
package com.seldavo.storyengine.model.passage;

public class TwineTypingPassage extends TwinePassage {
    private static final String TYPE = TwineTypingPassage.class.getSimpleName();

    @Override
    public String getType() {
        return TYPE;
    }

}
