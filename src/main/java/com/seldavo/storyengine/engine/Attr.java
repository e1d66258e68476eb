package com.seldavo.storyengine.engine;

// an attribute of one of the parsed elements: its name and its content
class Attr {
	
	/**
	 * Both fields are filled by ParserElement.buildAttributes and start out null.
	 */
	String name;
	String content;
}
