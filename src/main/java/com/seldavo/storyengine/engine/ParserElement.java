package com.seldavo.storyengine.engine;

import java.util.Vector;

// represents one html tag
public class ParserElement{
	

	
	
	// stores name/content of each attribute in the element
	// spits out the content for the name of the one you want

	
    public String raw;
    public String content;       // text in between tags
    public String attrString;   // string inside tags (yuck). eg p lang="en" stuff
    public Vector<Attr> attributes; 

    public ParserElement(String s){
    	
        raw=s;
        content="";
        attrString="";
        attributes=new Vector<Attr>();
    	
        parse();
    }
    
    
	/**
	 * Everything before the first '>' becomes attrString and the rest becomes content. For
	 * example, p lang="en">hi gives attrString p lang="en" and content hi. raw must contain '>',
	 * or substring throws.
	 */
	public void parse(){
		// takes raw, and sets content and attrString, then builds the attribute list from whatever's in the tag
	
    	
        content=raw.substring(raw.indexOf(">")+1);
        attrString=raw.substring(0, raw.indexOf(">"));
        
        buildAttributes();
	}
		private void buildAttributes(){
			// builds the name/content pairs in the 'attributes' vector
			// eg     href="http://gigaom.com/"    -> attributes[0].name="href", attributes[0].content="http://gigaom.com/"
			
		  	String attr[]=attrString.split("\" ");
		  	
		  	for(int x=0;x<attr.length;x++){
		  		if(attr[x].contains("=")){
		  			
		  			// splits into title="thing" - name, "thing" - content
		  			Attr attribute=new Attr();
		
		  			// Only the first '=' divides name from content, so any later '=' stays in the
		  			// content. The first piece also holds the tag name, which is dropped.
		  			attribute.name=attr[x].substring(0, attr[x].indexOf("="));
		  			attribute.name=attribute.name.substring(attribute.name.lastIndexOf(" ")+1);
		  			attribute.content=attr[x].substring( attr[x].indexOf("=")+1);
		
		  			// remove quote chars
		  			attribute.content=attribute.content.replace("\"", "");
		  			
		  			attributes.addElement(attribute);
		  		}
		  	}
		  	
		}



	/**
	 * Matching ignores case and the first match wins. An absent name returns an empty string, not
	 * null.
	 */
	public String getContentForAttributeName(String name){
		
		
		// helper method
		
		for(int x=0;x<attributes.size();x++){
			
			// found the attribute with that name
			if( attributes.elementAt(x).name.equalsIgnoreCase(name)){
				return attributes.elementAt(x).content;
			}
		}
		return "";
		
	}
}
