package com.seldavo.themartian.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can type its text one character at a time.
 */
public class TypeWriter extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CharSequence text = "";
    private int index;
    private long delay = 50;

    private final Runnable characterAdder = new Runnable() {
        @Override
        public void run() {
            setText(text.subSequence(0, ++index));
            if (index < text.length()) {
                handler.postDelayed(characterAdder, delay);
            }
        }
    };

    public TypeWriter(Context context) {
        super(context);
    }

    public TypeWriter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Milliseconds between two characters. */
    public void setCharacterDelay(long millis) {
        delay = millis;
    }

    /**
     * Shows the text, typed when animate is set, else whole. With a width, the text is broken into
     * its lines first, so a word being typed at the end of a line does not jump to the next one.
     */
    public void animateText(String newText, boolean animate, Context context, int width) {
        handler.removeCallbacks(characterAdder);
        text = width > 0 ? breakLines(newText, width) : newText;
        if (animate && text.length() > 0) {
            index = 0;
            setText("");
            handler.postDelayed(characterAdder, delay);
        } else {
            stopAnimation();
        }
    }

    /** Ends the typing and shows the whole text. */
    public void stopAnimation() {
        handler.removeCallbacks(characterAdder);
        index = text.length();
        setText(text);
    }

    private String breakLines(String source, int width) {
        StaticLayout layout = new StaticLayout(source, getPaint(), width, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < layout.getLineCount(); i++) {
            if (i > 0 && lines.charAt(lines.length() - 1) != '\n') {
                lines.append('\n');
            }
            lines.append(source, layout.getLineStart(i), layout.getLineEnd(i));
        }
        return lines.toString();
    }
}
