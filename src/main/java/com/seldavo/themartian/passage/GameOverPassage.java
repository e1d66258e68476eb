/*
 * Marker passage with fixed GAMEOVER text that the loaders append to signal the story has ended.
 */
package com.seldavo.themartian.passage;

import com.seldavo.storyengine.model.passage.TwinePassage;

public class GameOverPassage extends TwinePassage {

    /**
     * The simple class name, matching code that compares getType against class simple names.
     */
    private static final String TYPE = GameOverPassage.class.getSimpleName();

    public GameOverPassage() {
        tId = "GAMEOVER";
        content = "GAMEOVER";
        rawContent = "GAMEOVER";
    }

    @Override
    public String getType() {
        return TYPE;
    }
}
