/*
 * Loads passages through the engine's TwinePassageLoader and, when the shared story state reports
 * game over, ends the list with a GameOverPassage in place of any trailing typing placeholder.
 */
package com.seldavo.themartian.loader;

import android.content.Context;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.storyengine.model.passage.TwineTypingPassage;
import com.seldavo.storyengine.ui.loader.LoaderIndexer;
import com.seldavo.storyengine.ui.loader.TwinePassageLoader;
import com.seldavo.themartian.passage.GameOverPassage;

import java.util.List;

public class WearPassageLoader extends TwinePassageLoader {

    /**
     * Taken from the LoaderIndexer counter once, when the class is first initialised.
     */
    public static final int LOADER_ID = LoaderIndexer.getNextID();

    public WearPassageLoader(Context context) {
        super(context);
    }

    @Override
    public List<TwinePassage> loadInBackground() {

        List<TwinePassage> passageList = super.loadInBackground();

        // A null or empty result is returned untouched, so an empty list never gets a game-over
        // marker.
        if (null != passageList && !passageList.isEmpty()) {

            TwineStoryState storyState = TwineStoryState.sharedManager(getContext());
            if (storyState.CheckIfGameIsOver()) {

                // Get rid of any "typing" animation objects and replace with "game-over" object
                TwinePassage lastPassage = passageList.get(passageList.size() - 1);
                // Only a trailing typing placeholder is dropped, leaving the game-over marker as
                // the final entry.
                if (lastPassage instanceof TwineTypingPassage) {
                    passageList.remove(lastPassage);
                }
                passageList.add(new GameOverPassage());
            }
        }

        return passageList;
    }
}
