/*
 * Mutable data holder for one message's sender, image, subject, content, tId and read and urgent
 * flags.
 */
package com.seldavo.storyengine.model;

public class TwineMessage {
    public String sender;
    public String imageName;
    public String subject;
    public String content;
    public String tId;
    public boolean isRead;
    public boolean isUrgent;
}
