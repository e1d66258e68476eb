/*
 * Passage subclass that only overrides getType; TwinePassageFactory stores it under its own key.
 */
package com.seldavo.storyengine.model.passage;

public class TwineWaitPassage extends TwinePassage {
    private static final String TYPE = TwineWaitPassage.class.getSimpleName();

    @Override
    public String getType() {
        return TYPE;
    }

}
