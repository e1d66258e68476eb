/*
 * Plain holder for a story's version and its link and message duration settings.
 */
package com.seldavo.storyengine.engine;

public class StorySettings{

	public double version;
	public double dfltLinkDur;
	public double maxLinkDur;
	public double minLinkDur;
	public double dfltMsgDur;
	public double readingMultiplier;
	
}
