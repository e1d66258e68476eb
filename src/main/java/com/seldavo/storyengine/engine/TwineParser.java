/*
 * Turns a story file into a map from passage id to parsed message or passage objects, using one
 * parser shared through getInstance. parseTwineStoryAtPath reads the story bytes it already holds,
 * or else the asset at the given path, or as a last resort the sibling .html asset. It hands the
 * text to ParserClass and routes each element by title to the message, specialist or
 * regular-passage parser. Regular passages go line by line through parseRegularPassage, which
 * dispatches to the link, variable, condition and sub-passage helpers. These helpers talk through
 * shared instance state: pending variables, messages, events and specialists wait in the *ToAdd
 * collections until a sub-passage or link line claims them, and the ladder fields carry if, elseif
 * and else branches until the line after endif sets their targets.
 */
package com.seldavo.storyengine.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.seldavo.storyengine.model.TwineConditional;
import com.seldavo.storyengine.model.TwineMessage;
import com.seldavo.storyengine.model.TwineOperation;
import com.seldavo.storyengine.model.link.TwineLink;
import com.seldavo.storyengine.model.passage.TwinePassage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;
import org.cryptonode.jncryptor.JNCryptor;

/**
 * Parse state lives in instance fields, so one instance can parse one story at a time;
 * resetProperties wipes the per-passage part before each regular passage.
 */
public class TwineParser {

	Set<Object> visitedPages;
	Map<String, Object> dict;

    /**
     * Sub-passages of the regular passage being parsed, in line order; the elements are
     * TwinePassage objects that the code casts back from Object.
     */
    public Vector<Object> passages;
    /**
     * Last passage of each if, elseif and else branch seen so far; after endif the next link or
     * sub-passage line gives these passages their onward target, and the list is then replaced
     * with a new one.
     */
    public Vector<Object> passagesLastInLadderLogic;
    /**
     * Conditions for sub-passages created inside the current branch; if, elseif and else replace
     * the vector and endif empties it.
     */
    public Vector<TwineConditional> curConditions;

    /**
     * Collects a message for each MSG or SPCADD passage that lacks a sender or a subject;
     * recreated at the start of every parseTwineStoryAtPath call.
     */
    public Vector<Object> errors;
    /**
     * Collects a warning for each link title longer than 39 characters; recreated per call like
     * errors.
     */
    public Vector<Object> warnings;

    /**
     * Pending variable operations from set lines, keyed by variable name, so a later set of the
     * same variable before they are claimed replaces the earlier one; the next sub-passage or
     * link-bearing passage takes the map and a fresh one replaces it.
     */
    public Map<String, TwineOperation> variablesToAdd;
    /**
     * Pending messages keyed by the link target, each with its delay in seconds stored as an
     * Integer, filled by parseLineForMessage.
     */
    public Map<String, Object> messagesToAdd;
    /**
     * Pending specialist targets from [[SPCADD lines, handed on the same way as the other pending
     * collections.
     */
    public Vector<Object> specialistsToAdd;
    /**
     * Pending event names taken from Trigger Event lines.
     */
    public Vector<Object> eventsToAdd;
    /**
     * First condition of the latest conditional sub-passage; the first line after endif writes its
     * own passage id into this condition's nextLogicPassageTitle and then sets the field to null.
     */
    TwineConditional conditionToUpdate;
    public boolean needsToAddPassageToLastCondition;
    /**
     * While true, parseLineForSubPassage attaches curConditions to every new sub-passage; if and
     * elseif set it, endif and resetProperties clear it.
     */
    public boolean shouldAddCurCondToPsg;
    /**
     * Set by endif so that the next link or sub-passage line sets the targets of the ladder
     * passages; cleared once that is done.
     */
    public boolean shouldUpdateLastLadderPassages;
    /**
     * When true, a new sub-passage fills the empty first-link target of the previous passage,
     * chaining consecutive lines; elseif, else and endif clear it so a branch's last passage is
     * not chained into the next branch, and each sub-passage sets it again.
     */
    public boolean needToUpdateLastLink;
    
    /**
     * Multipliers turning a time with an s, m or h suffix into seconds, so 2m becomes 2 × 60 =
     * 120.
     */
    public static final int SECOND_MULTIPLIER = 1;
    public static final int MINUTE_MULTIPLIER = 60;
    public static final int HOUR_MULTIPLIER 	 = 3600;
    /**
     * Reading speed in characters per second used to time automatic links.
     */
    public static final float AVG_READ_CHAR_SEC = 25.0f;
    
    /**
     * Static, so every instance shares the context passed to the most recent constructor call.
     */
    private static Context context = null;
    /**
     * Timing settings from the latest parseTwineStoryAtPath call, read by the duration helpers and
     * by buildLinkFromRegex and parseLineForTime.
     */
    private static double defaultLinkDuration;
    private static double defaultMsgDuration;
    private static double readingMultiplier;
    private static double minimumLinkDuration;
    private static double maximumLinkDuration;
    private static TwineParser s_sharedManager = null;
    /**
     * Milliseconds, applied as the read timeout of the story download.
     */
    private int webConnectTimeout = 15000;
    
	/**
	 * Its characters are the password given to the decryptor for downloaded story bytes.
	 */
	private String pass="STORY_PASSWORD_PLACEHOLDER";
	/**
	 * Story bytes to parse; once set they stay on the shared instance, so a later call parses the
	 * same bytes instead of reopening the asset.
	 */
	private byte[] dataDecrypted=null;

    /**
     * Creates the shared parser on first use; the context from that first call is kept and the
     * argument of every later call is ignored.
     */
    public static TwineParser getInstance(Context myContext){
    	if (s_sharedManager == null){
    		s_sharedManager = new TwineParser(myContext);
    	}
    	return s_sharedManager;
    }
    
    /**
     * Stores the context statically and registers itself as the shared instance, so constructing
     * one directly, for example from a subclass, replaces the instance getInstance returns.
     */
    protected TwineParser(Context myContext){
        context = myContext;
        s_sharedManager = this;
        passages = new Vector<Object>();
        
        passagesLastInLadderLogic = new Vector<Object>();
        curConditions = new Vector<TwineConditional>();
        
        variablesToAdd = new HashMap<String, TwineOperation>();
        messagesToAdd = new HashMap<String, Object>();
        specialistsToAdd = new Vector<Object>();
        eventsToAdd = new Vector<Object>();
    }
    
    /* ----------------------------------------------------------------
     * 					Parse story file - main
     * ---------------------------------------------------------------- */
    public Map<String,Object> parseTwineStoryAtPath(String path, String Url, double linkDuration, double msgDuration, double readingMult, double minimumDur,  double maximumDur, Date ModificationDate){
    	// Durations are stored before anything else because every link and message built during
    	// this call reads them.
    	defaultLinkDuration = linkDuration;
		defaultMsgDuration = msgDuration;
		readingMultiplier = readingMult;
		minimumLinkDuration = minimumDur;
		maximumLinkDuration = maximumDur;
		warnings = new Vector<Object>();
		errors = new Vector<Object>();
    	URL sUrl = null;
    	
    	// A malformed URL becomes null, which the download code below treats as nothing to fetch.
    	try {
			 sUrl = new URL(Url);
		 } catch (MalformedURLException e) {
			 sUrl = null;
		 }
    	
    	ConnectivityManager cm =
    	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    	
    	// The download task is only built when an active network reports itself connected.
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	boolean isConnected = activeNetwork != null &&
    	                      activeNetwork.isConnected();

    	if (isConnected){
    		// AsyncTask needs an object type for its result, so doInBackground boxes the decrypted
    		// bytes into Byte[] and onPostExecute unboxes them; a null result means the download
    		// or decryption did not succeed.
    		new AsyncTask<URL, Void, Byte[]>() {
    	        @Override
    	        protected Byte[] doInBackground(URL... url) {
    		        URL u = url[0];
    	        	Byte[] data = null;
    	        	byte[] dataDecrypted = null;
    	        	
    	       	 	if (u != null) {
    	      	       	HttpsURLConnection urlConnection = null;
    			        try {
    			          // The cast means the URL must use https.
    			          urlConnection = (HttpsURLConnection) u.openConnection();
    			          // Only the read timeout is set from webConnectTimeout.
    			          urlConnection.setReadTimeout(webConnectTimeout);
    			          urlConnection.setRequestMethod("GET");
    			        	InputStream in = null;
    			        	
    			        	// If opening the response stream throws, in stays null and the body is
    			        	// skipped, leaving the result null.
    			        	try{
    			        		in = new BufferedInputStream(urlConnection.getInputStream());
    			        	} catch(Exception e){
    			        		if (in != null){
    			        			in.close();
    			        		}
    			        	}
    				      
    				        if (in != null) {
    				        	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
   				            
					            int nRead;
					            // The whole response is gathered in memory before decrypting,
					            // because decryptData takes the complete ciphertext as one array.
					            while ((nRead = in.read()) != -1) {
					              buffer.write(nRead);
					            }
					
					            buffer.flush();
					            JNCryptor cryptor= new AES256JNCryptor();
    	                    
					            try{
            	                    // AES-256 decryption through JNCryptor keyed by the pass
            	                    // characters; on CryptorException the result stays null.
            	                    dataDecrypted = cryptor.decryptData(buffer.toByteArray(),pass.toCharArray());
                            }catch(CryptorException C) {

                            	in.close();
                            }
					            
					        in.close();    	                   
    				        }
    	                   
    	          		} catch (IOException e) {
    	          		      // An IOException from connecting or reading is logged and gives a
    	          		      // null result; the finally block disconnects either way.
    	          		      Log.e(getClass().getSimpleName(), "Could not fetch story file from url [" + u + "]; aborting!", e);
    	          		      dataDecrypted = null;
    	          		      
    	          		} finally{
    	          		      urlConnection.disconnect();
    	          		}
    			    }
    			    else {
    			    	dataDecrypted = null;
    			    }
    				
    			        
    	        
    	        	// Copies each byte into a boxed Byte of the same index, so 3 decrypted bytes
    	        	// give a Byte[3].
    	        	if (dataDecrypted != null) {
    	        		data = new Byte[dataDecrypted.length];

						for(int i = 0, len = dataDecrypted.length; i < len; i++){
							data[i] = dataDecrypted[i];
						}
					}

    	            return data;
    	        }

				@Override
				protected void onPostExecute(Byte[] result) {
					if (result != null) {
						for(int i = 0, len = result.length; i < len; i++){
							dataDecrypted[i] = result[i];
						}
					}
					else {
						dataDecrypted = null;
					}
				}
    	      };
    	}
    	
    	InputStream is = null;
    	try {
    		// check if story file from server is there, otherwise load from assets folder
    		if (dataDecrypted == null) {
    			AssetManager assetManager = context.getAssets();
    			is = assetManager.open(path);
        

            	ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
	            int next;
	            while ((next = is.read()) != -1) {
	            		buffer.write(next);
	            }
	
	            buffer.flush();
	            dataDecrypted = buffer.toByteArray();
	            
	            // save a copy of the story data in the app's private files directory
	            saveEncodedStory(dataDecrypted);
	            
	            is.close();
    		}
    	} catch (IOException e1) {
    		  // On failure dataDecrypted stays null, which makes the next block open the .html
    		  // asset.
    		  Log.e(getClass().getSimpleName(), "Encountered an IOException while attempting to parse Story File; retrying at lower security level.", e1);
    	}
    	
    	String storyFileAsHTML = "";
        try
        {
		InputStream in_s;
		// Held bytes come first; only when there are none does the code open the .html sibling.
		if (dataDecrypted != null) {
			
			in_s = new ByteArrayInputStream(dataDecrypted);
		}
		else {
			// A path with no dot cannot be mapped to an .html sibling, so the thrown IOException
			// is caught below and the story text stays empty.
			if (path.lastIndexOf(".") < 0) {
				throw new IOException("Unable to parse file [" + path + "]");
			}
			
			// story.dat becomes story.html; only the part after the last dot is replaced.
			String pathToHtml = path.substring(0, path.lastIndexOf(".")) + ".html";
			AssetManager assetManager = context.getAssets();
			in_s = assetManager.open(pathToHtml);	
		}
        
            // Bytes are decoded with the platform default charset and the lines are rejoined with
            // \n, so \r\n endings become \n and the text always ends in a newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in_s));
            StringBuilder sb = new StringBuilder() ;
            String inputLine;  
            
            while((inputLine=reader.readLine())!=null) {  
                sb.append(inputLine).append("\n");  
                
            }  
            reader.close();
            storyFileAsHTML = sb.toString();  
            in_s.close();
           
        }
        catch(IOException e)
        {
        	// On a read failure the story text keeps whatever value it had, the empty string
        	// unless the read completed, and parsing goes on with it.
        	e.printStackTrace() ;	        	
    	}       
        
        // Values are of mixed types: TwineMessage for MSG and SPCADD passages and TwinePassage for
        // sub-passages, each keyed by its tId.
        Map<String, Object> mapToReturn = new HashMap<String, Object>();
        
		ParserClass parser = new ParserClass();
		Vector<ParserElement> passageList = parser.parse(storyFileAsHTML);
		
		for (int i = 0; i < passageList.size(); i++) {
		// for each passages inside of the story file
			ParserElement element = passageList.elementAt(i);
			String passage = element.content;
			String title = element.getContentForAttributeName("name");
		
			title = title.trim(); // remove spaces, etc...
			String[] passageLines = passage.split("\n");
		
			// Titles are matched as substrings in this order, so a title containing both MSG and
			// SPCADD is parsed as a message, and XMSG1 counts as a message too.
			if (title.contains("MSG")){
			/* ---------------------------------------------
			 *  MSG PASSAGE
			 * --------------------------------------------- */
				TwineMessage curMsg = parseMessagePassage(title, passageLines);
				mapToReturn.put(curMsg.tId, curMsg);
			}
			else if (title.contains("SPCADD")){
			/* ---------------------------------------------
			 *  SPC PASSAGE
			 * --------------------------------------------- */
				TwineMessage curMsg = parseAddSpecialistPassage(title, passageLines);
				mapToReturn.put(curMsg.tId, curMsg);
			}
			else{
			/* ---------------------------------------------
			 *  REGULAR PASSAGE
			 * --------------------------------------------- */
				resetProperties();
				parseRegularPassage(title, passageLines);
				
				// If parsing produced no sub-passage, lastPsg stays a new passage that is not put
				// in the map.
				TwinePassage lastPsg = new TwinePassage();
				for (int j = 0; j < passages.size(); j++){
					TwinePassage psg = (TwinePassage)passages.elementAt(j);
						
					mapToReturn.put(psg.tId, psg);
					lastPsg = psg;
				}
				
				// Pending data left after the passage's last line goes onto its last sub-passage,
				// and fresh collections replace the ones handed over so the next passage cannot
				// change them.
				if (variablesToAdd.size() > 0){
					lastPsg.variablesToChange = variablesToAdd;
					variablesToAdd = new HashMap<String, TwineOperation>();
				}
				if (messagesToAdd.size() > 0){
					lastPsg.messagesToShow = messagesToAdd;
					messagesToAdd = new HashMap<String, Object>();
				}
				
				if (eventsToAdd.size() > 0){
					lastPsg.eventsToBeTriggered = eventsToAdd;
					eventsToAdd = new Vector<Object>();
				}
				
				if (specialistsToAdd.size() > 0){
					lastPsg.specialistsToAdd = specialistsToAdd;
					specialistsToAdd = new Vector<Object>();
				}

			}
		}
    	
		return mapToReturn;
    }
    	
    /**
     * Joins the tokens with spaces, finds the first '=' and checks the characters around it: a
     * space is inserted after the '=' (or after a second '='), and the character before the '=' is
     * checked, stepping over one operator character such as >, !, + or =, and a space is inserted
     * if it is not one. Input already spaced, as in $x >= 5, comes back as [$x, >=, 5]; with no
     * '=' the tokens only get re-split on single spaces.
     */
    public String[] fixSpacingInArray(String[] arr){
    	String backToString = TextUtils.join(" ", arr);
    	
    	int indexOfNextChar = backToString.indexOf('=');
    	if (indexOfNextChar != -1){
    		indexOfNextChar += 1;
    		int indexOfPrevChar = backToString.indexOf('=') - 1;
    		
    		char nextChar = backToString.charAt(indexOfNextChar);
    		if (nextChar == '='){
    			indexOfNextChar += 1;
    			nextChar = backToString.charAt(indexOfNextChar);
    		}
    		if (nextChar != ' '){
    			backToString = backToString.substring(0, indexOfNextChar) + " " + backToString.substring(indexOfNextChar, backToString.length());
    			indexOfNextChar += 1;
    		}
    		
    		char prevChar = backToString.charAt(indexOfPrevChar);
    		if (prevChar == '=' || prevChar == '>' || prevChar == '<' || prevChar == '+' || prevChar == '-' || prevChar == '*' || prevChar == '/' || prevChar == '!'){
    			indexOfPrevChar -= 1;
    			prevChar = backToString.charAt(indexOfPrevChar);
    		}
    		if (prevChar != ' '){
    			backToString = backToString.substring(0, indexOfPrevChar) + " " + backToString.substring(indexOfPrevChar, backToString.length());
    		}
    	}
    	return backToString.split(" ");
    }
    
    /**
     * Reading time is characters / 25 seconds, then scaled and clamped: 100 characters give 4.0 s,
     * a multiplier of 1.5 makes it 6.0 s, and bounds of 2 and 10 keep it at 6.0; with a multiplier
     * of 0 the unscaled 4.0 s is returned without clamping.
     */
    public double getLinkDurationForCharCount(long numberOfChars){
    	double toReturn = (double)numberOfChars / (double)AVG_READ_CHAR_SEC;
    	if (readingMultiplier != 0){
    		toReturn = toReturn * readingMultiplier;
    		if (toReturn < minimumLinkDuration){
    			toReturn = minimumLinkDuration;
    		}
    		if (toReturn > maximumLinkDuration){
    			toReturn = maximumLinkDuration;
    		}
    	}
    	return toReturn;
    }
    
    /**
     * Called before each regular passage; passages already put in the returned map stay there, and
     * only the working vectors and flags are reset.
     */
    private void resetProperties(){
    	passages.clear();
    	passagesLastInLadderLogic.clear();
    	
    	curConditions.clear();
    	
    	variablesToAdd.clear();
    	messagesToAdd.clear();
    	specialistsToAdd.clear();
    	
    	conditionToUpdate = new TwineConditional();
    	shouldAddCurCondToPsg = false;
    	
    	shouldUpdateLastLadderPassages = false;
    	needToUpdateLastLink = false;
    }
    
    /**
     * Reads the tokens in groups of four: variable, operator, number and a joining word. For $a ==
     * 1 and $b == 2 this gives $a == 1, $b == 2 and a third condition whose operator
     * setConditionFromString derives from and.
     */
    public Vector<TwineConditional> getConditionArrayFromArray(String[] arr){
    	String[] arr_updated = fixSpacingInArray(arr);
    	Vector<TwineConditional> toReturn = new Vector<TwineConditional>();

    	for (int x=0; x < arr_updated.length; x += 4){
    		TwineConditional curCond = new TwineConditional();
    		String varName = arr_updated[x];
    		
    		String conditionalStr = "";
    		if ((x + 1) < arr_updated.length){
    			conditionalStr = arr_updated[x + 1];
    		}
    		
    		String number = "";
    		if ((x + 2) < arr_updated.length){
    			number = arr_updated[x + 2];
    		}
    		
    		// For visited("Cave") the first 9 characters and the closing ") are cut away, leaving
    		// Cave; x -= 2 makes the next group start two tokens later, since a visited test uses
    		// one token plus its joiner instead of three.
    		if (varName.contains("visited(\""))
    		{
    			curCond.operator = TwineConditional.LLTwineConditionalOperator.LLTwineConditionalOperatorVisited;
    			curCond.number = 0;
    			varName = varName.substring(9);
    			
    			varName = varName.substring(0, varName.indexOf("\")"));
    			x -= 2;
    		}
    		else{
    			// The operator comes from the second token; a third token that is not an integer
    			// leaves number unchanged.
    			curCond.setConditionFromString(conditionalStr);
    			try{
        			curCond.number = Integer.parseInt(number);
        		}
    			catch (NumberFormatException e) {
            	}
    		}
    		
    		curCond.variableName = varName;
    		if (varName == null){
    			System.out.println("TwineParser::getConditionArrayFromArray - varName is nil.");
    		}
    		
    		if (curCond != null){
    			toReturn.addElement(curCond);
    		}
    		else{
    			System.out.println("TwineParser::getConditionArrayFromArray - curCond is nil.");
    		}
    	}
    	// Only the fourth token is read as a joiner, and only when there are more than four
    	// tokens; later joiners are not read.
    	if (arr_updated.length > 4){
    		if (!arr_updated[3].isEmpty()){
    			TwineConditional condition = new TwineConditional();
    			condition.setConditionFromString(arr_updated[3]);
    		
    			toReturn.addElement(condition);
    		}
    		else{
    			System.out.println("TwineParser::getConditionArrayFromArray - arr[3] is nil.");
    		}
    	}
    	
    	return toReturn;
    }
    
    /**
     * Title-cases each space-separated word, so HELLO THERE becomes Hello There; empty words from
     * leading or doubled spaces are dropped, and an exception such as one from null input is
     * printed and gives null.
     */
    private String capitalizeString(String string){
    	try{
	        String[] words = string.split(" ");
	        StringBuilder sb = new StringBuilder();
	        
	        for (int i=0; i<words.length; i++) {
	        	if (!words[i].isEmpty()){
		            sb.append(Character.toUpperCase(words[i].charAt(0)) + words[i].substring(1, words[i].length()).toLowerCase());
		        	if (i < words.length - 1){
		        		sb.append(" ");
		        	}
	        	}
	        }
	        return sb.toString();
    	}
    	catch(Exception e){
    		e.printStackTrace();
    		return null;
    	}
    }
    
    /**
     * Removes a single leading space only, so two leading spaces become one.
     */
    private String removeSpaceAtTheBeginningOfString(String string){
    	int indexOfSpace = string.indexOf(' ');
    	
    	if (indexOfSpace == 0){
    		string = string.substring(1, string.length());
    	}
    	
    	return string;
    }
    
    /**
     * Removes a single trailing space; the string must not be empty, since its last character is
     * read first.
     */
    private String removeSpaceAtTheEndOfString(String string){
    	char theChar = string.charAt(string.length() - 1);    	
    	if (theChar == ' '){
    		string = string.substring(0, string.length() - 1);
    	}
    	
    	return string;
    }
    
    /**
     * SENDER: and SUBJECT: lines are read from the upper-cased line and then title-cased, so their
     * original case is lost; URGENT anywhere on the subject line marks the message urgent; IMAGE:
     * keeps the text's letters but lower-cases them; every other line joins the body followed by
     * \n.
     */
    private TwineMessage parseMessagePassage(String title, String[] passage){
    	System.out.println("Parsing message Passage with title " + title);
    	TwineMessage curMsg = new TwineMessage();
    	 
    	
    	 curMsg.content = "";
    	 curMsg.tId = title;
    	 curMsg.sender = "";
    	 curMsg.subject = "";
    	
    	  for(int y=0; y< passage.length; y++){
    	     String curLine = passage[y];
    	    
    	     if (!curLine.equalsIgnoreCase("\n") && !curLine.equals("")){                
    	        		      
    	    	    if (curLine.toUpperCase().contains("SENDER:")){
    	    	      // Splitting on SENDER: and keeping the last piece leaves the text after the
    	    	      // marker, so Sender:  ops team gives "  OPS TEAM", then " OPS TEAM", then
    	    	      // Ops Team.
    	    	      String[] temp = curLine.toUpperCase().split("SENDER:");
    	    	      curMsg.sender = removeSpaceAtTheBeginningOfString(temp[temp.length-1]);
    	    	      curMsg.sender = capitalizeString(curMsg.sender);
    	    	    } else {
    	    	         if (curLine.toUpperCase().contains("SUBJECT:")){
    	    	           if (curLine.toUpperCase().contains("URGENT")){
    	    	             curMsg.isUrgent= true;
    	    	           }
    	    	           
    	    	           String[] temp = curLine.toUpperCase().split("SUBJECT:");

    	    	           curMsg.subject = removeSpaceAtTheBeginningOfString(temp[temp.length-1]);    	    	           
    	    	           curMsg.subject = capitalizeString(curMsg.subject);    	    	           
    	    	         } else{
    	    	            if (curLine.toUpperCase().contains("IMAGE:")){
    	    	               // The case-insensitive split with a limit of 2 keeps the original
    	    	               // text after the first IMAGE: marker.
    	    	               String[] temp = curLine.split("(?i)IMAGE:", 2);                 
    	    	               curMsg.imageName = removeSpaceAtTheBeginningOfString(temp[temp.length-1]).toLowerCase();                  
    	    	            }else{		
    	    	               
    	    	               curMsg.content += curLine + "\n";    	    	               
    	    	            }
    	    	         }         
    	    	       }  	       
    	     }
    	  }
    	  
    	  // Only the first missing field is reported, so a message with neither sender nor subject
    	  // gets just the sender error; the message is returned and stored either way.
    	  if (curMsg.sender.isEmpty()){
    		  String error = "ERROR, MSG: " + curMsg.tId + " has no sender!";
    		  System.out.println(error);
    		  errors.add(error);
    	  }
    	  else if (curMsg.subject.isEmpty()){
    		  String error = "Error! MSG:" + curMsg.tId + " has no subject!";
    		  System.out.println(error);
    		  errors.add(error);
    	  }
    	  else{
    		  System.out.println("Parsed message with subject:" + curMsg.subject + ", sender:" + curMsg.sender + ", imageName:" + curMsg.imageName + " and content:" + curMsg.content);
    	  }

		  return curMsg;
    }
    
    /**
     * Reads an SPCADD passage into a TwineMessage: NAME: fills sender, TITLE: fills subject,
     * INTRO: fills imageName, and other lines form the body.
     */
    private TwineMessage parseAddSpecialistPassage(String title, String[] passage){
    	 TwineMessage curMsg = new TwineMessage();
    	curMsg.content = "";
    	curMsg.tId = title;
    	 curMsg.sender = "";
        curMsg.subject = "";
              
          System.out.println("Parsing specialist passage with title:" + title);
          for(int y=0; y< passage.length; y++){
             String curLine = passage[y];
             if (!curLine.equalsIgnoreCase("\n") && !curLine.equalsIgnoreCase("")){                        
                    if (curLine.toUpperCase().contains("NAME:")){
                      String[] temp = curLine.toUpperCase().split("NAME:");

                      // No leading space is removed here; capitalizeString drops the empty first
                      // word instead, so " CHIEF" becomes Chief.
                      curMsg.sender = temp[temp.length-1];
                      curMsg.sender = capitalizeString(curMsg.sender);
                    } else {
                       if (curLine.toUpperCase().contains("TITLE:")){
                           String[] temp = curLine.toUpperCase().split("TITLE:");         
                           curMsg.subject = removeSpaceAtTheBeginningOfString(temp[temp.length-1]);                  
                    	   curMsg.subject = curMsg.subject.trim();
                           curMsg.subject = capitalizeString(curMsg.subject);
                      } else{
                         if (curLine.toUpperCase().contains("INTRO:")){
                               String[] temp = curLine.toUpperCase().split("INTRO:");
                               // The text after the last MSG is kept and prefixed with MSG again,
                               // so INTRO: MSG07 gives MSG07.
                               String[] msgName = temp[temp.length-1].split("MSG");
                               curMsg.imageName = "MSG" + capitalizeString(msgName[msgName.length-1]);
                          }else{           	                   	        
                               // Body lines are joined with no separator between them.
                               curMsg.content += curLine;
                          }
                       }         
                     }   	       
             }
          }
          
          if (curMsg.sender.isEmpty()){
    		  String error = "Error! MSG:" + curMsg.tId + " has no sender!";
    		  System.out.println(error);
    		  errors.add(error);
    	  }
    	  else if (curMsg.subject.isEmpty()){
    		  String error = "Error! MSG:" + curMsg.tId + " has no subject!";
    		  System.out.println(error);
    		  errors.add(error);
    	  }
    	  else{
    		  System.out.println("Parsed message with subject:" + curMsg.subject + ", sender:" + curMsg.sender + ", imageName:" + curMsg.imageName + " and content:" + curMsg.content);
    	  }

		  return curMsg;
    }

    /**
     * For a [[label|target]] line the target keys the message and the delay comes from the label;
     * only the first match on the line is used.
     */
    private void parseLineForMessage(String curLine){
    	System.out.println("Parsing send message line:" + curLine);              
          // Group 1 is the label before the first |, group 2 the target up to the first ]], since
          // both quantifiers are reluctant.
          String regex = "(?:\\[\\[)(.*?)(?:\\|)(.*?)(?:\\]\\])";        
          Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
          try{
          	Matcher m = pattern.matcher(curLine);
              
              
              if (m.find() && m.groupCount() >= 2) {   
                   int timeInSec = parseLineForTime(curLine, m);
               	   messagesToAdd.put(m.group(2), timeInSec);
               	   
               	   System.out.println("MESSAGE:" + m.group(2) + " , " + timeInSec);
              }
          }
          catch (Exception exception) {
              System.out.println( "NO match " );
          }
    }
    
    /**
     * Same link pattern as parseLineForMessage; the target of the first match is queued as a
     * specialist, and an empty target is only logged.
     */
    private void parseLineForSpecialist(String curLine){
    	System.out.println("Parsing specialist line: " + curLine);
        String regex = "(?:\\[\\[)(.*?)(?:\\|)(.*?)(?:\\]\\])";
        Pattern pattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        try {
        	 Matcher m = pattern.matcher(curLine);
            
             if (m.find() && m.groupCount() >= 2) {
            	 if (!m.group(2).isEmpty())
            		 specialistsToAdd.addElement(m.group(2));
            	 else
            		 System.out.println("TwineParser::parseLineForSpecialist - unable to match a specialist in:" + curLine);
             }
        } catch (Exception exception) {
           System.out.println( "NO match " );
        }
    }
    
    /**
     * Each trimmed line that is not blank or a lone zero-width space goes to exactly one handler.
     * Order matters: SPCADD and MESSAGE lines are caught before the general [[ link check, and
     * elseif is tested before else because <<else is a prefix of <<elseif.
     */
    public void parseRegularPassage(String title, String[] passage){
    	 for(int y=0; y< passage.length; y++){
             String curLine = passage[y];
             curLine = curLine.trim();
          
             if (!curLine.equalsIgnoreCase("\n") && !curLine.equalsIgnoreCase("") && !curLine.isEmpty() && !curLine.equalsIgnoreCase("\u200B") && !(curLine.equals(" "))){
                if (curLine.contains("Trigger Event:")){
                  System.out.println("Parsing trigger event line:" + curLine);
                    String theLine = curLine;
                    // Trailing > characters of the macro are removed and the third space-separated
                    // token is the event name, so <<Trigger Event: boom>> gives boom.
                    while (theLine.endsWith(">")){
                      theLine = theLine.substring(0, theLine.length() - 1);
                    }
                  	
                  String[] components = theLine.split(" ");

                  String eventName = components[2];
                  
                  if (eventName != null){
                	  eventsToAdd.addElement(eventName);
                  }
                  else{
                	  System.out.println("TwineParser::parseRegularPassage - eventName is nil.");
                  }                         
                } else{
                   if (curLine.toUpperCase().contains("[[SPCADD")){
                      parseLineForSpecialist(curLine);
                    }
                      else{               
                         if (curLine.toUpperCase().contains("[[MESSAGE")){
                           parseLineForMessage(curLine);
                         } else{
                            if (curLine.contains("[[")){                            
                               parseLineForLink(curLine);
                            } else{
                               if (curLine.contains("<<set") || curLine.contains("(set")){                                      
                                  parseLineForVariables(curLine);                                     
                               } else{
                                  if (curLine.contains("<<if") || curLine.contains("(if")){
                                    // The first token (<<if or (if) is dropped and the rest
                                    // becomes conditions, so <<if $fuel > 3>> passes [$fuel, >,
                                    // 3].
                                    String theLine = curLine;
                                      while (theLine.endsWith(">")){
                                      	theLine = theLine.substring(0, theLine.length() - 1);
                                      }
                                      String[] components = theLine.split(" ");
                                      
                                      String[] comp = new String[components.length - 1];
                                      
                                      for(int i = 0; i < comp.length; i++){
                                    	  comp[i] = components[i + 1];
                                      }
                                      
                                      curConditions = getConditionArrayFromArray(comp);
                                      // Both flags are set so the first sub-passage of the branch
                                      // gets these conditions and is chained from the passage
                                      // before the if.
                                      shouldAddCurCondToPsg = true;
                                      needToUpdateLastLink = true;
                                    } else{
                                    	if (curLine.contains("<<elseif") || curLine.contains("<<else if") || curLine.contains("(elseif") || curLine.contains("(else if")){
                                    		
                                        // The passage ending the previous branch is remembered so
                                        // the line after endif can give it an onward target.
                                        if (passages.lastElement() != null){
                                          passagesLastInLadderLogic.addElement(passages.lastElement());
                                        }
                                        else{
                                        	System.out.println("TwineParser::parseRegularPassage - self.passages lastObject is nil.");
                                        }

                                    	String theLine = curLine;
                                        while (theLine.endsWith(">")){
                                          theLine = theLine.substring(0, theLine.length() - 1);
                                        }
                                        
                                        String[] components = theLine.split(" ");
                                        
                                        int offset = 0;
                                        
                                        // "<<else if" and "(else if" split into two words before
                                        // the condition, so one extra word is skipped.
                                        if (curLine.contains("<<else if") || curLine.contains("(else if"))
                                          offset = 1;
                                        
                                        String[] comp = new String[components.length - 1 - offset];
                                        
                                        for(int i = 0; i < comp.length; i++){
                                      	  comp[i] = components[i + 1 + offset];
                                        }
                                        
                                        curConditions = getConditionArrayFromArray(comp);
                                        shouldAddCurCondToPsg = true;
                                        // Kept false so the first passage of this branch is not
                                        // linked from the previous branch's last passage.
                                        needToUpdateLastLink = false;
                                        
                                      } else{
                                        if (curLine.contains("<<else") || curLine.contains("(else")){                               
                                            
                                          if (passages.lastElement() != null){
                                            passagesLastInLadderLogic.addElement(passages.lastElement());
                                          }
                                          else{
                                          	System.out.println("TwineParser::parseRegularPassage - self.passages lastObject is nil.");
                                          }
                             
                                          // The else branch is a single condition with the Else
                                          // operator; shouldAddCurCondToPsg keeps the value the if
                                          // gave it.
                                          TwineConditional curCond = new TwineConditional();
                                          curCond.operator = TwineConditional.LLTwineConditionalOperator.LLTwineConditionalOperatorElse;
                                          curConditions = new Vector<TwineConditional>();
                                          curConditions.addElement(curCond);
                                          needToUpdateLastLink = false;
                                        } else{
                                          // Only the <<endif form ends a ladder; it records the
                                          // last branch passage and asks the next line to set the
                                          // targets of all of them.
                                          if (curLine.contains("<<endif"))
                                          {                               
                                            
                                            if (passages.lastElement() != null){
                                              passagesLastInLadderLogic.addElement(passages.lastElement());
                                            }
                                            else{
                                            	System.out.println("TwineParser::parseRegularPassage - self.passages lastObject is nil.");
                                            }
                                            
                                            shouldAddCurCondToPsg = false;
                                            curConditions = new Vector<TwineConditional>();
                                            shouldUpdateLastLadderPassages = true;
                                            
                                            needToUpdateLastLink = false;
                                            
                                          }
                                          else{
                                             // Any other line is story text and becomes its own
                                             // sub-passage.
                                             parseLineForSubPassage(curLine, title);
                                          }
                                        }
                                      }
                                    }
                                  }
                               }                                  
                            }                                  
                        }                                  
                     }                                  
             }
          }
    }

    /**
     * Links attach to the last sub-passage, the text they follow; if its first link is an auto
     * link the whole list is replaced, so explicit links take the place of the timed one. Pending
     * data moves onto the same passage.
     */
    public void parseLineForLink(String curLine){
    	System.out.println("Parsing line with links:" + curLine);
        TwinePassage curPsg = new TwinePassage();
      
        if (passages.size() > 0){
          curPsg = (TwinePassage)passages.lastElement();
        }
          if (curPsg.links.size() > 0){
            TwineLink link = curPsg.links.elementAt(0);
            if (link.isAutoLink())
            	curPsg.links = new Vector<TwineLink>();
          }

      
        if (variablesToAdd.size() > 0){
        	curPsg.variablesToChange = variablesToAdd;        	           
        	variablesToAdd = new HashMap<String, TwineOperation>();        	
        }
        
        if (messagesToAdd.size() > 0){
        	curPsg.messagesToShow = messagesToAdd;        	
        	messagesToAdd = new HashMap<String, Object>();       	
        }
        
        if (eventsToAdd.size() > 0){
        	curPsg.eventsToBeTriggered = eventsToAdd;
        	eventsToAdd = new Vector<Object>();
        }
        
        if (specialistsToAdd.size() > 0){
        	curPsg.specialistsToAdd = specialistsToAdd;
        	specialistsToAdd = new Vector<Object>();
        }
        
        String[] regexes = new String[3];
        regexes[0] = "(?:\\[\\[)(.*?)(?:\\|)(.*?)(?:\\]\\])";
        regexes[1] = "(?:\\[\\[)(.*?)(?:\\-\\>)(.*?)(?:\\]\\])";
        // [[target<-label]] names its target first; the lookahead reads the label into group 1.
        regexes[2] = "(?:\\[\\[)(?=.*?\\<\\-(.*?)\\]\\])(.*?)(?:\\<\\-).*?(?:\\]\\])";
        
        Pattern[] pattern = new Pattern[3];
        Matcher matcher = null;
        
        // let's see which regex is good for this format: the first that finds a link on the line
        for (int i = 0; i < pattern.length; i++){
        	 pattern[i] = Pattern.compile(regexes[i], Pattern.CASE_INSENSITIVE);
        	 matcher = pattern[i].matcher(curLine);

        	  if (matcher.find()){
        		  // Reset so the loop below starts at the beginning of the line and also collects
        		  // the link that find just matched.
        		  matcher.reset();
        		  break;
        	  }
        }
        
        while(matcher.find()){
          TwineLink link = buildLinkFromRegex(curLine, matcher);
          curPsg.links.addElement(link);
        }

       
      // After endif, the pending condition points at this passage and every ladder passage gets
      // this passage's links vector: the same instance is shared, so a later change to one
      // passage's links shows in all of them.
      if (shouldUpdateLastLadderPassages){
    	  if (conditionToUpdate != null){
    		  System.out.println("TwineParser::parseLineForLink - self.conditionToUpdate.nextLogicPassageTitle:" + conditionToUpdate.nextLogicPassageTitle + ", curPsg.tId:" + curPsg.tId);
    		  conditionToUpdate.nextLogicPassageTitle = curPsg.tId;
    	  }
    	
    	  conditionToUpdate = null;
    	  System.out.println("TwineParser::parseLineForLink - just set self.conditionToUpdate to nil!");
          
          for (int i = 0; i < passagesLastInLadderLogic.size(); i++){
            TwinePassage psg = (TwinePassage)passagesLastInLadderLogic.elementAt(i);
            psg.links = curPsg.links;
          }
          shouldUpdateLastLadderPassages = false;
          
          passagesLastInLadderLogic = new Vector<Object>();
      }
    }

    /**
     * Trailing > and the first token are removed and the rest is spaced by fixSpacingInArray, so
     * <<set $count += 2>> gives variable $count, operator += and number 2.
     */
    public void parseLineForVariables(String curLine){
    	System.out.println("Parsing line for variables:" + curLine);
        String theLine = curLine;
          while (theLine.endsWith(">")){
        	  theLine = theLine.substring(0, theLine.length() - 1);
          }
          
          String[] tempComponents = theLine.split(" ");
          
          String[] components = new String[tempComponents.length - 1];
          
          for (int i = 1; i < tempComponents.length; i++){
        	  components[i-1] = tempComponents[i];
          }
          
          components = fixSpacingInArray(components);
          
          String varName = components[0];
          String operationStr;
          String number;
          
          if (components.length > 2){
        	  operationStr = components[1];
        	  number = components[2];
          }
          else{
        	  String[] operands = components[2].split("=");

        	  operationStr = operands[0] + "=";
        	  number = operands[1];
          }
          
          final TwineOperation operation = new TwineOperation();
          // Only unsigned integer literals become number; anything else becomes the text value
          // with its first and last characters removed, so <<set $mood = "very calm">> stores very
          // calm.
          if (number.matches("[0-9]+")){
        	  try{
        		  operation.number = Integer.parseInt(number);
        	  }
        	  catch (NumberFormatException e) {
              	}
          }
          else{
        	  String[] rawParts = new String[components.length - 2];
        	  
        	  for (int i = 0; i < rawParts.length; i++){
        		  rawParts[i] = components[i + 2];
        	  }

        	  String rawString = TextUtils.join(" ", rawParts);
        	  
              rawString = rawString.substring(1);
              rawString = rawString.substring(0, rawString.length() - 1);
              operation.value = rawString;
          }
          
          operation.setOperationFromString(operationStr);

          variablesToAdd.put(varName, operation);

    }

    /**
     * Makes a sub-passage for one line of text: it takes all pending data, gets an AUTO link timed
     * by the line's length, picks up the current conditions and ladder targets, and is chained
     * from the previous passage.
     */
    public void parseLineForSubPassage(String curLine, String title){
      TwinePassage curPsg = new TwinePassage();
      String newPsgName;
      
      // The first sub-passage takes the passage title; later ones add abcz and the count so far,
      // so the third line of Intro becomes Introabcz2.
      if (passages.size() == 0)
        newPsgName = title;
      else
    	  newPsgName = title + "abcz" + passages.size();
      
      curPsg.tId = newPsgName;
      curPsg.rawContent = curLine;
      curPsg.variablesToChange = variablesToAdd;
      curPsg.messagesToShow = messagesToAdd;
      curPsg.eventsToBeTriggered = eventsToAdd;
      curPsg.specialistsToAdd = specialistsToAdd;
    
      variablesToAdd = new HashMap<String, TwineOperation>();
      messagesToAdd = new HashMap<String, Object>();
      eventsToAdd = new Vector<Object>();
      specialistsToAdd = new Vector<Object>();
      
      
		TwineLink link = new TwineLink();
		link.title = "AUTO";
		// The AUTO link's delay comes from the line's length, so 50 characters give 2 s before the
		// reading multiplier.
		link.durationInSeconds = getLinkDurationForCharCount(curPsg.rawContent.length());
		
		curPsg.links.addElement(link);

      // The branch's condition vector is shared with the passage, not copied; if, elseif, else and
      // endif each assign a new vector rather than changing this one.
      if (shouldAddCurCondToPsg){
    	  curPsg.conditions = curConditions;               
        
    	  conditionToUpdate = curPsg.conditions.elementAt(0);
    	  
    	  if (conditionToUpdate != null){
    		  System.out.println("TwineParser::parseLineForSubPassage 1- self.conditionToUpdate: " + conditionToUpdate.variableName + " conditionToUpdate.nextLogicPassageTitle: " + conditionToUpdate.nextLogicPassageTitle + ", curPsg.tId: " + curPsg.tId);
    		  if (conditionToUpdate.variableName != null){
    			  System.out.println("conditionToUpdate.variableName:" + conditionToUpdate.variableName);
    		  }
    		  else{
    			  System.out.println("conditionToUpdate.variableName is null!");
    		  }
    		  
    		  // Only a next title that is already set is overwritten here with this passage's id.
    		  if (conditionToUpdate.nextLogicPassageTitle != null){
    			  System.out.println("self.conditionToUpdate.nextLogicPassageTitle:" + conditionToUpdate.nextLogicPassageTitle + " curPsg.tId:" + curPsg.tId);
    			  conditionToUpdate.nextLogicPassageTitle = curPsg.tId;
    		  }
    	  }
      }
      
      // After endif, this passage becomes the target of every ladder passage whose first link
      // target is empty and the next title of each one's first condition where none is set.
      if (shouldUpdateLastLadderPassages){
        if (conditionToUpdate != null){
          conditionToUpdate.nextLogicPassageTitle = curPsg.tId;
        }
        
        conditionToUpdate = null;
        
        for (int i = 0; i < passagesLastInLadderLogic.size(); i++){
          TwinePassage psg = (TwinePassage)passagesLastInLadderLogic.elementAt(i);
          TwineLink lnk = psg.links.elementAt(0);
          if (lnk.target.isEmpty()){
            lnk.target = curPsg.tId;
          }
          
          if (psg.conditions.size() > 0){
        	  TwineConditional conditional = psg.conditions.elementAt(0);
              if (conditional.nextLogicPassageTitle == null)
                  conditional.nextLogicPassageTitle = curPsg.tId;
          }
        }
        
        shouldUpdateLastLadderPassages = false;
        
        passagesLastInLadderLogic = new Vector<Object>();
      }
      
      // Chains the previous line to this one by filling its empty first-link target.
      if (passages.size() > 0 && needToUpdateLastLink){
    	TwinePassage lastPsg = (TwinePassage)passages.lastElement();    	
    	TwineLink lastLink = lastPsg.links.elementAt(0);
    	
        if (lastLink.target.isEmpty()){
        	lastLink.target = newPsgName;
        }
      }
     
      needToUpdateLastLink = true;
      
      if (curPsg != null)
    	  passages.addElement(curPsg);
    }

    /**
     * AUTO or TIMER labels carry their own delay, so Auto 2m gives 2 × 60 = 120 s and the title
     * Auto; a label with no digit, and every other link, uses defaultLinkDuration.
     */
    private TwineLink buildLinkFromRegex(String curLine, Matcher linkMatch){
      TwineLink link = new TwineLink();
      String lName = linkMatch.group(1);
      String lTarget = linkMatch.group(2);
      
      if (lName.toUpperCase().contains("AUTO") || lName.toUpperCase().contains("TIMER")){
    	  Pattern pattern = Pattern.compile("[0-9]", Pattern.CASE_INSENSITIVE);
		  Matcher m = pattern.matcher(lName);
        
		  if (m.find()){
			  int multiplier = SECOND_MULTIPLIER;
			  String timeString = lName.substring(m.start()).trim();
			  
			  // The unit letter is searched anywhere in the text but only the last character is
			  // removed, and m is tested before s and h.
			  if (timeString.contains("m")){
				  timeString = timeString.substring(0, timeString.length()-1);
				  multiplier = MINUTE_MULTIPLIER;
			  }
				  
			  else if (timeString.contains("s")){
				  timeString = timeString.substring(0, timeString.length()-1);
				  multiplier = SECOND_MULTIPLIER;
			  }
				  
			  else if (timeString.contains("h")){
				  timeString = timeString.substring(0, timeString.length()-1);
				  multiplier = HOUR_MULTIPLIER;
			  }
		
			  // A time that does not parse leaves -1 as the duration.
			  int timeInSec = -1;
              try{
            	  timeInSec = Integer.parseInt(timeString.trim());
            	  timeInSec = timeInSec * multiplier;
              }
              catch (NumberFormatException e) {
              }

              link.durationInSeconds = timeInSec;                         
              // The label is cut at the character just before its first digit, dropping the space
              // that separates the time.
              lName = lName.substring(0, m.start() -1);
          }
		  else{
			  link.durationInSeconds = defaultLinkDuration;
		  }
      }
      
      else {
    	  link.durationInSeconds = defaultLinkDuration;    
      }
      
      link.title = lName;
      link.target = removeSpaceAtTheEndOfString(lTarget);
      
      // Links over 39 characters are kept but recorded in warnings.
      if (link.title.length() > 39){      
	      String warning = "WARNING, LINK:" + link.title + " IS GREATER THAN 39 CHARACTERS - TOO LONG TO FIT";
	      System.out.println(warning);   	         
	      warnings.add(warning);
      }
      
      return link;
    }

    /**
     * Gives a message delay from a [[label|target]] label: the default message duration, or the
     * number from the first digit on with an optional s, m or h unit, so Message 5m gives 300; a
     * number that does not parse keeps the default.
     */
    private int parseLineForTime(String curLine, Matcher linkMatch){        
         String lName = linkMatch.group(1);
         Pattern pattern = Pattern.compile("[0-9]", Pattern.CASE_INSENSITIVE);
  		 Matcher m = pattern.matcher(lName);

	          int timeInSec = (int)defaultMsgDuration;
        
	          if (m.find()){
	           
		          int multiplier = SECOND_MULTIPLIER;         	          
		          String timeString = lName.trim().substring(m.start());
		          
		          if (timeString.contains("m")){
		              timeString = timeString.substring(0,timeString.length() -1);
		              multiplier = MINUTE_MULTIPLIER; 
		          } else if (timeString.contains("s")){
		              timeString = timeString.substring(0,timeString.length() -1);
		              multiplier = SECOND_MULTIPLIER; 
		          } else if (timeString.contains("h")){
		              timeString = timeString.substring(0,timeString.length() -1);
		              multiplier = HOUR_MULTIPLIER;
		          } 	           
		          
		          try{
		        	  timeInSec = Integer.parseInt(timeString);
		        	  timeInSec = timeInSec * multiplier;
	              }
	              catch (NumberFormatException e) {
	              }
	           
	          }
        
           return timeInSec;        
    }
    
    /**
     * Same formula as getLinkDurationForCharCount for an int count: 75 characters give 3.0 s, then
     * the multiplier and the bounds when the multiplier is nonzero.
     */
    double getDefaultLinkDurationForCharCount(int numberOfChar){
        double toReturn = numberOfChar / (double)AVG_READ_CHAR_SEC;
        if (readingMultiplier != 0){
          toReturn = toReturn * readingMultiplier;
          if (toReturn < minimumLinkDuration){
            toReturn = minimumLinkDuration;
          }
          if (toReturn > maximumLinkDuration){
            toReturn = maximumLinkDuration;
          }
        }
        return toReturn;
    }
    
    // saves the story data to a file in the app's private files directory
    void saveEncodedStory(byte[] toWrite){
        // Writes the bytes to the app's private files directory; if the file cannot be opened the
        // method returns, and write or close failures are only logged.
        File root= context.getFilesDir();
        FileOutputStream fOut = null;
        
        try {
        	// The file name never changes, so each save overwrites the previous copy.
        	String curFileName = "/The Martian" + "_en.dec";    
        	String path = root.toString() + curFileName;
        	
        	Log.d(curFileName, path);
        	
            fOut= new FileOutputStream(path);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try {
            fOut.write(toWrite);
            fOut.flush();
        } catch (Exception e) {
        	Log.d("poola", e.toString());
        }
        try {
            fOut.close();
        } catch (Exception e) {
        	Log.d("poola", e.toString());
        }
    }
}
