package com.seldavo.themartian.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.seldavo.storyengine.engine.TwineStoryState;
import com.seldavo.themartian.R;
import com.seldavo.themartian.activity.MainGameActivity;

/**
 * Dialogs of the settings screen.
 */
public class DialogBuilder {

    /**
     * Asks whether to reset the story. Yes starts it again as the game-over Replay button does; no
     * closes the dialog.
     */
    public static AlertDialog buildResetSettingDialog(final Activity activity) {
        return new AlertDialog.Builder(activity)
                .setTitle(R.string.resetTitle)
                .setMessage(R.string.resetMessage)
                .setPositiveButton(R.string.yesOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TwineStoryState tss = TwineStoryState.sharedManager(activity);
                        tss.reset(false, true);
                        tss.saveFastForwardPassages(null, true);
                        MainGameActivity.endGameValues(activity, false, false, false);
                    }
                })
                .setNegativeButton(R.string.cancelOption, null)
                .create();
    }
}
