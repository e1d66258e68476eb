/*
 * A story link's label, target and duration, whose kind is read from keywords in the title, with a
 * selection flag guarded by the object's lock.
 */
package com.seldavo.storyengine.model.link;

public class TwineLink {
    public String title = "";
    public String target = "";

    public double durationInSeconds = 0.0;

    /* Helpers */
    public boolean isAutoLink() {
        return this.title.toUpperCase().contains("AUTO");
    }

    public boolean isTimerLink() {
        return this.title.toUpperCase().contains("TIMER");
    }

    public boolean isCheckInLink() {
        // Matching ignores case but needs the trailing space, so 'Checkin' at the very end of a
        // title does not count.
        return this.title.toUpperCase().contains("CHECKIN ");
    }

    private boolean isSelected = false;

    public synchronized void setSelected(boolean isSelected) {
        this.isSelected = isSelected;
    }

    public synchronized boolean isSelected() {
        return isSelected;
    }
}
