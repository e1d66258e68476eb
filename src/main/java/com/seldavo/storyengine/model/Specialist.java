/*
 * Plain data holder for one specialist's display, ranking and lock fields.
 */
package com.seldavo.storyengine.model;

public class Specialist {
    public String imageName;
    public String introEmailTitle;
    public boolean isLocked;
    public String name;
    public int ranking;
    public String title;
}
