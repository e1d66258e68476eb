/*
 * Turns an encrypted story asset into a map of story objects keyed by id. The bytes are read from
 * the app's assets and decrypted in JNCryptor's AES-256 format; when that yields nothing, a plain
 * .html asset with the same base name is read instead. ParserClass splits the text into named
 * elements. Each element becomes a TwineMessage (name containing MSG or SPCADD) or a run of
 * TwinePassage objects, one per text line. While a regular passage is parsed, the instance fields
 * act as a pending buffer: variable sets, messages, specialists and events wait for the next text
 * or link line, and if/elseif/else/endif lines set flags that later lines read to fill link
 * targets and condition titles.
 */
package com.seldavo.storyengine.engine;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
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
 * One shared instance comes from getInstance. Its public Vector and Map fields are working state:
 * parseTwineStoryAtPath clears them before each regular passage, and the line parsers read and
 * replace them as they go.
 */
public class TwineParser {

    /**
     * The constructor assigns this itself, so creating any instance, including through a subclass
     * constructor, replaces the shared one.
     */
    private static TwineParser s_sharedManager = null;



    /**
     * Static, and each constructor overwrites it. The asset reads and the connectivity lookup use
     * whichever context was stored last.
     */
    private static Context context = null;

    // WPM = (CPM/5)
    // WPS = (CPM/60/5)
    // Assuming that on average readers read 300 words per minute
    // That translates into 1500 CPM
    // and 25CPS
    public static final float AVG_READ_CHAR_SEC = 25.0f;

    /**
     * Zero means link durations are the raw reading time, with no scaling and no clamping to the
     * min/max below.
     */
    private static double readingMultiplier = 0.0;
    private static double minimumLinkDuration = 0.0;
    private static double maximumLinkDuration = 0.0;
    /**
     * This and the other duration settings above are static and are overwritten at the start of
     * every parse call, so all instances use the values from the latest call.
     */
    private static double defaultLinkDuration;
    private static double defaultMsgDuration;
    /**
     * Factors that turn a time suffix into seconds: s is 1, m is 60 and h is 3600.
     */
    public static final int SECOND_MULTIPLIER = 1;
    public static final int MINUTE_MULTIPLIER = 60 * SECOND_MULTIPLIER;
    public static final int HOUR_MULTIPLIER = 60 * MINUTE_MULTIPLIER;

    /**
     * Both are null until the first parse call creates them. Message parsing and link building add
     * to them, so those paths need a parse call first.
     */
    public Vector<Object> warnings;
    public Vector<Object> errors;

    /**
     * Sub-passages of the regular passage now being parsed, in line order. The last element is the
     * one a link line attaches its links to.
     */
    public Vector<Object> passages;
    /**
     * Passages that end a branch of an if/elseif/else chain. After endif they wait for the next
     * text or link line to give them a link target.
     */
    public Vector<Object> passagesLastInLadderLogic;
    /**
     * Conditions from the latest if/elseif/else line. While shouldAddCurCondToPsg is set, each new
     * sub-passage takes this same vector.
     */
    public Vector<TwineConditional> curConditions;
    /**
     * Pending effects. Whichever passage takes one of these containers keeps it, so the code swaps
     * in a new container instead of clearing the old one, which would empty the passage's copy.
     */
    public Map<String, TwineOperation> variablesToAdd;
    public Map<String, Object> messagesToAdd;
    public Vector<Object> specialistsToAdd;
    public Vector<Object> eventsToAdd;

    public boolean needsToAddPassageToLastCondition;
    /**
     * Set by endif and consumed by the next sub-passage or link line, which wires every branch end
     * to that passage.
     */
    public boolean shouldUpdateLastLadderPassages;
    /**
     * When true, a new sub-passage becomes the target of the previous sub-passage's first link if
     * that target is still empty.
     */
    public boolean needToUpdateLastLink;
    /**
     * First condition of the latest conditional sub-passage. Its nextLogicPassageTitle is pointed
     * at the passage that follows the chain.
     */
    TwineConditional conditionToUpdate;
    public boolean shouldAddCurCondToPsg;
    Map<String, Object> dict;
    Set<Object> visitedPages;

    /**
     * Read timeout for the download connection, in milliseconds (15000 ms is 15 seconds).
     */
    private int webConnectTimeout = 15000;

    /**
     * Password passed to JNCryptor for both the downloaded and the asset decryption.
     */
    private String pass = "STORY_FILE_PASSWORD";
    /**
     * Stays set after a call returns, and the asset read below runs only when this is null. A
     * later call on the shared instance therefore reuses these bytes.
     */
    private byte[] dataDecrypted = null;

    /**
     * Creates empty containers for the passage state. warnings and errors stay null until a parse
     * call.
     */
    protected TwineParser(Context context){
        this.context = context;
        s_sharedManager = this;
        this.passages = new Vector<Object>();
        this.passagesLastInLadderLogic = new Vector<Object>();
        this.curConditions = new Vector<TwineConditional>();
        this.variablesToAdd = new HashMap<String, TwineOperation>();
        this.messagesToAdd = new HashMap<String, Object>();
        this.specialistsToAdd = new Vector<Object>();
        this.eventsToAdd = new Vector<Object>();



    }

    /**
     * Creates the instance lazily on the first call. After that the context argument is ignored
     * and the first instance is returned.
     */
    public static TwineParser getInstance(Context context) {
        if (null == s_sharedManager) {
            new TwineParser(context);
        }
        return s_sharedManager;
    }


    /**
     * Decrypts or reads the story text, splits it into elements, and dispatches each one by its
     * name attribute. Returns a map from tId to TwineMessage or TwinePassage; a later element with
     * the same id replaces an earlier one.
     */
    public Map<String, Object> parseTwineStoryAtPath(final String filename, String fileUrl, double linkDur, double msgDur, double multiplier ,double minLinkDur ,double maxLinkDur , Date lastModifiedDate) {
        defaultLinkDuration = linkDur;
        defaultMsgDuration = msgDur;
        readingMultiplier = multiplier;
        minimumLinkDuration = minLinkDur;
        maximumLinkDuration = maxLinkDur;
        // New lists on each call, so the warnings and errors describe only this story.
        warnings = new Vector<Object>();
        errors = new Vector<Object>();
        InputStream is = null;
        try {
            new URL(fileUrl);

        } catch (MalformedURLException e) {}
        // Connected only when an active network exists and reports itself as connected. A null
        // NetworkInfo counts as offline.
        ConnectivityManager cm =
                (ConnectivityManager)this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnected();
        if(isConnected) {
            // When run with a URL, the task downloads the file over HTTPS, decrypts it with the
            // same password, and returns the bytes boxed as Byte[], or null if reading or
            // decryption fails.
            new AsyncTask<URL, Void, Byte[]>() {
                @Override
                protected Byte[] doInBackground(URL... params) {
                    URL url = params[0];
                    HttpsURLConnection urlConnection = null;
                    byte[] dataDecrypted = null;

                    if(url != null) {
                        try {
                            urlConnection = (HttpsURLConnection) url.openConnection();
                            // Only the read timeout is set here, at webConnectTimeout
                            // milliseconds.
                            urlConnection.setReadTimeout(webConnectTimeout);
                            urlConnection.setRequestMethod("GET");
                            urlConnection.connect();
                            InputStream is = null;
                            // If no input stream can be obtained, is stays null and the local
                            // result stays null.
                            try {
                                is = new BufferedInputStream(urlConnection.getInputStream());
                            } catch (Exception e) {
                                // no stream available, nothing is read below
                            }


                            if (is != null) {
                                ByteArrayOutputStream output = new ByteArrayOutputStream();
                                int data;
                                // Copies the response one byte at a time until read returns -1 at
                                // end of stream.
                                while ((data = is.read()) != -1) {
                                    output.write(data);
                                }
                                output.flush();
                                JNCryptor deCryptor = new AES256JNCryptor();


                                try {
                                    // On a CryptorException the local dataDecrypted stays null, so
                                    // the task returns null.
                                    dataDecrypted = deCryptor.decryptData(output.toByteArray(), pass.toCharArray());
                                } catch (CryptorException e) {
                                    is.close();
                                }
                                is.close();
                            }
                        } catch (IOException e) {
                            // Any IOException on the way ends the task with null. The finally
                            // block still disconnects.
                            Log.e(getClass().getSimpleName(), "Could not fetch story file from url [" + url + "]; aborting!", e);
                            return null;
                        } finally {
                            urlConnection.disconnect();
                        }
                    }
                    // Boxes each byte into the declared Byte[] result. Null when decryption
                    // produced nothing.
                    Byte[] byteDataDecrypted = null;
                    if (dataDecrypted != null) {
                        byteDataDecrypted = new Byte[dataDecrypted.length];
                        for (int i = 0; i < dataDecrypted.length; i++)
                            byteDataDecrypted[i] = dataDecrypted[i];
                    }

                    return byteDataDecrypted;
                }

                @Override
                protected void onPostExecute(Byte[] s) {
                    // Copies element by element into the existing field array, so that array must
                    // already exist and hold at least s.length bytes.
                    if(s != null)
                    {
                        for (int i = 0; i < s.length; i++)
                            dataDecrypted[i] = s[i];
                    }
                    else
                        dataDecrypted = null;
                }
            };
        }

        try
        {
            // The asset is decrypted only when no bytes are held yet.
            if(dataDecrypted == null) {
                // Reads the whole encrypted asset into memory one byte at a time, then decrypts it
                // with the shared password.
                InputStream output = this.context.getAssets().open(filename);
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                int data;
                while ((data = output.read()) != -1) {
                    s.write(data);
                }
                s.flush();
                JNCryptor deCryptor = new AES256JNCryptor();
                try {
                    // A CryptorException is swallowed and leaves dataDecrypted null, which selects
                    // the plain .html fallback below.
                    dataDecrypted = deCryptor.decryptData(s.toByteArray(), pass.toCharArray());
                }
                catch (CryptorException e)
                {output.close();}
                output.close();
            }

        }

        catch (IOException e) {
            // A missing or unreadable asset also leaves dataDecrypted null, so the fallback below
            // handles it.
            Log.e(getClass().getSimpleName(), "Encountered an IOException while attempting to parse Story File; retrying at lower security level.", e);
        }




        // Stays empty if every read fails, so ParserClass then receives an empty string.
        String totalString = "";
        try {

            // Decrypted bytes are read as text directly. Otherwise only the last extension is
            // swapped, so "story.enc" opens "story.html", and a name with no dot throws, leaving
            // totalString empty.
            if(dataDecrypted != null)
                is = new ByteArrayInputStream(dataDecrypted);
            else {
                if (!(filename.lastIndexOf(".") < 0)) {
                    String file = filename.substring(0, filename.lastIndexOf(".")) + ".html";
                    is = this.context.getAssets().open(file);
                }
                else
                    throw new IOException("Unable to parse file [" + filename + "]");
            }
            // readLine drops line terminators and the loop adds "\n" after every line. CRLF input
            // therefore becomes LF, and the text gains a final newline.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder sb = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }


            reader.close();
            totalString = sb.toString();

            is.close();


        } catch (IOException e) {
            e.printStackTrace();
        }

        // A local map, separate from the dict field, that collects every parsed object for this
        // call.
        Map<String, Object> dict = new HashMap<String, Object>();

        ParserClass pc = new ParserClass();




        // Each element carries its text in content and its passage name in the "name" attribute,
        // read below.
        Vector<ParserElement> collectionOfElements = pc.parse(totalString);



        String[] lines;
        TwineMessage curMsg;

        for (int i = 0; i < collectionOfElements.size(); i++) {
            ParserElement errorElement = collectionOfElements.elementAt(i);

            String errorContent = errorElement.content;
            // The name is trimmed and the content is split on "\n", one entry per source line.
            String errorName = errorElement.getContentForAttributeName("name").trim();


            lines = errorContent.split("\n");

            // Case-sensitive substring tests. MSG is checked first, so a name containing both MSG
            // and SPCADD is parsed as a message.
            if(errorName.contains("MSG"))//is it a message
            {

                curMsg = this.parseMessagePassage(errorName, lines);

                 dict.put(curMsg.tId , curMsg);
            }
            else if (errorName.contains("SPCADD"))
            {
                curMsg = this.parseAddSpecialistPassage(errorName, lines);
                dict.put(curMsg.tId, curMsg);
            }
            else//it is a regular passage
            {
                // Clears the line-level state so conditions and ladder passages from the previous
                // regular passage do not carry over.
                this.resetProperties();
                this.parseRegularPassage(errorName, lines);
                // After the loop this holds the last sub-passage. Effects still pending after the
                // passage's final line are attached to it below.
                TwinePassage curPassage = new TwinePassage();
                for (int j = 0; j < passages.size(); j++) {

                    curPassage = (TwinePassage) passages.elementAt(j);
                    // Sub-passages are stored under their own ids, the title for the first and
                    // title plus "abcz" plus index for the rest.
                    dict.put(curPassage.tId, curPassage);
                }

                if(variablesToAdd.size() > 0)
                {
                    curPassage.variablesToChange = variablesToAdd;
                    variablesToAdd = new HashMap<String, TwineOperation>();
                }
                if(messagesToAdd.size() > 0)
                {
                    curPassage.messagesToShow = messagesToAdd;
                    messagesToAdd = new HashMap<String, Object>();
                }
                if(eventsToAdd.size() > 0)
                {
                    curPassage.eventsToBeTriggered = eventsToAdd;
                    eventsToAdd = new Vector<Object>();
                }
                if(specialistsToAdd.size() > 0)
                {
                    curPassage.specialistsToAdd = specialistsToAdd;
                    specialistsToAdd = new Vector<Object>();
                }
            }


        }

        return dict;
    }

    /**
     * Joins the tokens with spaces and looks only at the first '='. It steps over a second '='
     * right after it, adds a space after the operator if one is missing, then checks the character
     * before the '=' (stepping over one operator character) and inserts a space there when it is
     * not a space. For example ["$a", "=5"] becomes "$a =5", then "$a = 5", then ["$a", "=", "5"].
     * The '=' needs characters on both sides, or charAt goes out of range.
     */
    public String[] fixSpacingInArray(String[] arr)
    {
        String backToString = TextUtils.join(" ", arr);
        int indexOfNextChar = backToString.indexOf('=');
        if(indexOfNextChar != -1)
        {
            indexOfNextChar++;
            int indexOfPrevChar = backToString.indexOf('=') - 1;
            char nextChar = backToString.charAt(indexOfNextChar);
            if(nextChar == '=')
            {
                indexOfNextChar++;
                nextChar = backToString.charAt(indexOfNextChar);
            }
            if(nextChar != ' ')
            {
                backToString = backToString.substring(0, indexOfNextChar) + " " + backToString.substring(indexOfNextChar, backToString.length());
                indexOfNextChar++;
            }

            char prevChar = backToString.charAt(indexOfPrevChar);
            if(prevChar == '=' || prevChar == '>' || prevChar == '<' || prevChar == '+' || prevChar == '-'
                    || prevChar == '*' || prevChar == '/' || prevChar == '!')
            {
                indexOfPrevChar--;
                prevChar = backToString.charAt(indexOfPrevChar);
            }
            if(prevChar != ' ')
            {
                backToString = backToString.substring(0, indexOfPrevChar) + " " + backToString.substring(indexOfPrevChar, backToString.length());
            }
        }
        // split(" ") drops trailing empty strings but keeps empty tokens between doubled spaces.
        return backToString.split(" ");
    }

    /**
     * Reading time is characters divided by 25 per second. With a non-zero multiplier it is scaled
     * and then clamped. Example: 100 chars gives 4.0 s; multiplier 1.5 gives 6.0; min 5 and max 30
     * keep 6.0. With multiplier 0 the result is 4.0, unclamped.
     */
    public double getLinkDurationForCharCount( long numberOfChars)
    {
        double toReturn = ((double)numberOfChars/(double)AVG_READ_CHAR_SEC);
        if(readingMultiplier != 0.0)//no skipping of reading timer
        {
            toReturn*=readingMultiplier;
            if(toReturn < minimumLinkDuration)
                toReturn = minimumLinkDuration;
            if(toReturn > maximumLinkDuration)
                toReturn = maximumLinkDuration;
        }
        return toReturn;
    }

    /**
     * Clears the containers in place and gives conditionToUpdate a new object rather than null, so
     * the first link line can write to it safely.
     */
    private void resetProperties()
    {
        this.passages.clear();
        this.passagesLastInLadderLogic.clear();
        this.curConditions.clear();
        this.variablesToAdd.clear();
        this.messagesToAdd.clear();
        this.specialistsToAdd.clear();
        this.conditionToUpdate = new TwineConditional();
        this.shouldAddCurCondToPsg = false;
        this.shouldUpdateLastLadderPassages = false;
        this.needToUpdateLastLink = false;
    }
    /**
     * Reads tokens in groups of four: variable, operator, number, joiner. A visited("X") token
     * moves x back by 2, so it uses only two slots. Example: ["$a","is","3","and","$b",">","2"]
     * gives conditions for $a is 3 and $b > 2. Then, because there are more than four tokens, a
     * further conditional is built from the joiner "and" and appended last.
     */
    public Vector<TwineConditional> getConditionArrayFromArray(String[] arr)
    {
        arr = fixSpacingInArray(arr);
        Vector<TwineConditional> toReturn = new Vector<TwineConditional>();

        for(int x = 0; x < arr.length; x+=4)
        {
        	TwineConditional curCond = new TwineConditional(); 
			String varName = arr[x];
			String conditionalStr = "";
			if(x+1 < arr.length)
			    conditionalStr = arr[x + 1];
			String number = "";
			if(x+2 < arr.length)
			    number = arr[x + 2];
			if(varName.contains("visited(\""))
			{
				curCond.operator = TwineConditional.LLTwineConditionalOperator.LLTwineConditionalOperatorVisited;
                curCond.number = 0;
				// "visited(\"" is 9 characters. Dropping them and cutting at "\")" turns
				// visited("Cave") into Cave.
				varName = varName.substring(9);
				varName = varName.substring(0, varName.indexOf("\")"));
				x-=2;
			}
			else
			{
				curCond.setConditionFromString(conditionalStr);
                try {

                    // A third token that is not a number leaves number at its existing value.
                    curCond.number = Integer.parseInt(number);
                } catch (NumberFormatException e)
                {

                }
			}

			curCond.variableName = varName;
			if(varName == null)
			    System.out.println("TwineParser::getConditionArrayFromArray - varName is nil.");
			if(curCond != null)
			    toReturn.addElement(curCond);
			else
			    System.out.println("TwineParser::getConditionArrayFromArray - curCond is nil.");

        }
        // Only arr[3], the first joiner, is turned into a condition, and it is added after all the
        // comparisons.
        if(arr.length > 4)
        {
			if(!arr[3].isEmpty())
			{
				TwineConditional condition = new TwineConditional();
				condition.setConditionFromString(arr[3]);
				toReturn.addElement(condition);
			}
			else
			{
			    System.out.println("TwineParser::getConditionArrayFromArray - arr[3] is nil.");
			}
        }

        return toReturn;
    }

    /**
     * Upper-cases the first character of each word and lower-cases the rest. Empty words from
     * repeated or leading spaces are dropped, so " JOHN  SMITH" gives "John Smith". Any exception,
     * such as a null input, returns null.
     */
    private String capitalizeString(String string)
    {
        try {
            String[] words = string.split(" ");
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < words.length; i++) {
                if (!words[i].isEmpty()) {
                    sb.append(Character.toUpperCase(words[i].charAt(0)) + words[i].substring(1, words[i].length()).toLowerCase());
                    if (i < (words.length - 1)) {
                        sb.append(" ");
                    }
                }
            }
            return sb.toString();
        } catch (Exception e){
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Removes only a single leading space. Other leading whitespace stays.
     */
    private String removeSpaceAtTheBeginningOfString(String string)
    {
        int indexOfSpace = string.indexOf(' ');
        if(indexOfSpace == 0)
            return string.substring(1, string.length());
        else
            return string;
    }
    /**
     * Removes one trailing space (char 32). An empty string makes charAt(-1) throw, so callers
     * must pass at least one character.
     */
    private String removeSpaceAtTheEndOfString(String string)
    {
        if(string.charAt(string.length() - 1) == 32)
            return string.substring(0, string.length() - 1);
        else
            return string;
    }
    /**
     * Collects the SENDER:, SUBJECT: and IMAGE: tag lines case-insensitively and appends every
     * other non-empty line, with a newline, to content. The message is returned and stored even
     * when it fails validation.
     */
    private TwineMessage parseMessagePassage(String title, String[] passage)
    {

        System.out.println("Parsing message Passage with title " + title);
        TwineMessage curMsg = new TwineMessage();
        curMsg.content  = "";
        curMsg.tId = title;
        curMsg.sender = "";
        curMsg.subject = "";
        for (int y = 0; y < passage.length; y++) {
            String curLine = passage[y];

            if(!curLine.equalsIgnoreCase("\n") && !curLine.equals(""))
            {

                if (curLine.toUpperCase().contains("SENDER:")) {
                    // Splitting the upper-cased line keeps the text after the last tag. Case is
                    // lost before capitalizeString runs, so "Sender: mission control" becomes
                    // "Mission Control".
                    String []temp = curLine.toUpperCase().split("SENDER:");
                    curMsg.sender = removeSpaceAtTheBeginningOfString(temp[temp.length - 1]);
                    curMsg.sender = capitalizeString(curMsg.sender);
                }
                else if(curLine.toUpperCase().contains("SUBJECT:"))
                {
                    // URGENT anywhere on the subject line, in any case, marks the message urgent.
                    // The word also stays in the subject text.
                    if(curLine.toUpperCase().contains("URGENT"))
                        curMsg.isUrgent = true;
                    String []temp = curLine.toUpperCase().split("SUBJECT:");

                    curMsg.subject = removeSpaceAtTheBeginningOfString(temp[temp.length - 1]);

                    curMsg.subject = capitalizeString(curMsg.subject);
                }
                else if(curLine.toUpperCase().contains("IMAGE:"))
                {
                    // The split is on the first IMAGE: in any case, so a value that starts with
                    // image: keeps it.
                    String []temp = curLine.split("(?i)IMAGE:", 2);

                    // The image name is lower-cased, unlike sender and subject.
                    curMsg.imageName = removeSpaceAtTheBeginningOfString(temp[temp.length - 1]).toLowerCase();
                }
                else
                {
                    curMsg.content += curLine  + "\n";

                }
            }
        }
        // At most one error per message: a missing sender is reported in place of a missing
        // subject.
        if(curMsg.sender.isEmpty()) {

            String error = "ERROR, MSG: " + curMsg.tId + " has no sender!";
            System.out.println(error);
            errors.add(error);
        }
        else if(curMsg.subject.isEmpty())
        {
            String error = "Error! MSG:" + curMsg.tId + " has no subject!";

            System.out.println(error);
            errors.add(error);
        }
        else
        {
            System.out.println("Parsed message with subject:" + curMsg.subject + ", sender:" + curMsg.sender + ", imageName:" + curMsg.imageName + " and content:" + curMsg.content);
        }

        return curMsg;
    }

    /**
     * Reads NAME: into sender, TITLE: into subject and INTRO: into imageName, and concatenates any
     * other non-empty lines into content without separators.
     */
    private TwineMessage parseAddSpecialistPassage(String title, String[] passage)
    {
    	TwineMessage curMsg = new TwineMessage();
        curMsg.content = "";
        curMsg.tId = title;
        curMsg.sender = "";
        curMsg.subject = "";
        System.out.println("Parsing specialist passage with title:" + title);
        for (int y = 0; y < passage.length; y++) {
            String curLine = passage[y];

            if(!curLine.equalsIgnoreCase("\n") && !curLine.equalsIgnoreCase(""))
            {
                if(curLine.toUpperCase().contains("NAME:"))
                {
                	String []temp = curLine.toUpperCase().split("NAME:");
					// No leading-space removal is needed: capitalizeString drops the empty first
					// word, so " BOB" becomes "Bob".
					curMsg.sender = temp[temp.length - 1];


					curMsg.sender = capitalizeString(curMsg.sender);
                }
                else if(curLine.toUpperCase().contains("TITLE:"))
                {
                	String []temp = curLine.toUpperCase().split("TITLE:");

                	curMsg.subject = removeSpaceAtTheBeginningOfString(temp[temp.length - 1]);
					curMsg.subject = curMsg.subject.trim();

					curMsg.subject = capitalizeString(curMsg.subject);
                }
                else if(curLine.toUpperCase().contains("INTRO:"))
                {
                	String []temp = curLine.toUpperCase().split("INTRO:");
                    // The id is rebuilt from the text after the last MSG. "Intro: MSG welcome"
                    // upper-cases to " MSG WELCOME", splits to " WELCOME" and ends as
                    // "MSGWelcome".
                    String []msgName = temp[temp.length - 1].split("MSG");

                    curMsg.imageName = "MSG" + capitalizeString(msgName[msgName.length - 1]);
                }
                else
                {
                    curMsg.content += curLine;
                }
            }
        }
        // Same validation as messages: a missing name is reported before a missing title.
        if(curMsg.sender.isEmpty())
        {

            String error = "Error! MSG:" + curMsg.tId + " has no sender!";
            System.out.println(error);
            errors.add(error);
        }
        else if(curMsg.subject.isEmpty())
        {
            String error = "Error! MSG:" + curMsg.tId + " has no subject!";

            System.out.println(error);
            errors.add(error);
        }
        else
        {
            System.out.println("Parsed message with subject:" + curMsg.subject + ", sender:" + curMsg.sender + ", imageName:" + curMsg.imageName + " and content:" + curMsg.content);
        }
        return curMsg;
    }

    /**
     * Takes the first [[label|target]] on the line. The target is the message id and the label
     * carries the delay. "[[MESSAGE 30s|MSGHello]]" maps MSGHello to 30 in messagesToAdd, and a
     * second message to the same id before the next passage replaces the first.
     */
    private void parseLineForMessage(String curLine)
    {
    	System.out.println("Parsing send message line:" + curLine);
		String regexStr = "(?:\\[\\[)(.*?)(?:\\|)(.*?)(?:\\]\\])";

		Pattern pattern = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE);
        try {
            Matcher m = pattern.matcher(curLine);
            if (m.find())
            {
                if(m.groupCount() >= 2)
                {
                    int timeInSec = parseLineForTime(curLine, m);
                    // The delay is boxed as an Integer in the pending map, which the next passage
                    // takes.
                    messagesToAdd.put(m.group(2), timeInSec);
                    System.out.println("MESSAGE:" + m.group(2) + " , " + timeInSec);
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("NO match ");
        }
    }
    /**
     * Uses the same [[label|target]] syntax and queues the target text as a specialist id. An
     * empty target is only logged.
     */
    private void parseLineForSpecialist(String curLine)
    {
        System.out.println("Parsing specialist line: " + curLine);

		String regexStr = "(?:\\[\\[)(.*?)(?:\\|)(.*?)(?:\\]\\])";

		Pattern pattern = Pattern.compile(regexStr, Pattern.CASE_INSENSITIVE);
        try {
            Matcher m = pattern.matcher(curLine);
            if (m.find())
            {
                if(m.groupCount() >= 2)
                {
                    if(!m.group(2).isEmpty())
                    {
                        specialistsToAdd.addElement(m.group(2));
                    }
                    else
                    {
                        System.out.println("TwineParser::parseLineForSpecialist - unable to match a specialist in:" + curLine);
                    }
                }
            }
        }
        catch (Exception e)
        {
            System.out.println("NO match ");
        }
    }

	/**
	 * Dispatches each trimmed line on substrings, and the order matters. Trigger events and
	 * [[SPCADD/[[MESSAGE lines come before generic links. A line holding both a link and a set is
	 * treated as a link. <<elseif must be tested before <<else, which it contains. Anything
	 * unmatched becomes its own sub-passage.
	 */
	public void parseRegularPassage(String title, String[] passage)
    {
        for (int y = 0; y < passage.length; y++) {
			String curLine = passage[y];

            curLine = curLine.trim();
			if(curLine.equalsIgnoreCase("\n") || curLine.equalsIgnoreCase("") || curLine.isEmpty() || curLine.equalsIgnoreCase("\u200B") || curLine.equals(" ") )
			{
				// blank line, nothing to parse
			}
			else if(curLine.contains("Trigger Event:"))
			{
				System.out.println("Parsing trigger event line:" + curLine);
				String theLine = curLine;
				while(theLine.endsWith(">"))
				{
					theLine = theLine.substring(0, theLine.length() - 1);
				}
				// The event name is the third space-separated token after trailing '>' are
				// removed. "<<Trigger Event: boom>>" gives "boom". Fewer than three tokens throws.
				String eventName = theLine.split(" ")[2];
				if(eventName != null)
				    eventsToAdd.addElement(eventName);//add the event to the model
				else
                    System.out.println("TwineParser::parseRegularPassage - eventName is nil.");

			}
			else if(curLine.toUpperCase().contains("[[SPCADD"))
			{
				parseLineForSpecialist(curLine);
			}
			else if(curLine.toUpperCase().contains("[[MESSAGE"))
			{
				parseLineForMessage(curLine);
			}
			else if(curLine.contains("[["))
			{
				parseLineForLink(curLine);
			}
			else if(curLine.contains("<<set") || curLine.contains("(set"))
			{
				parseLineForVariables(curLine);
			}
			else if(curLine.contains("<<if") || curLine.contains("(if"))//conditional logic
			{
				String theLine = curLine;
				// strip any trailing '>' characters from the end of the line
				while(theLine.endsWith(">"))
				{
					theLine = theLine.substring(0, theLine.length() - 1);
				}
				// Drops the keyword token. "<<if $a is 3>>" is stripped to "<<if $a is 3", then
				// gives ["$a", "is", "3"].
				String[] components = theLine.split(" ");
				String[] comp = new String[components.length - 1];
				for(int i = 0; i < comp.length; i++)
				{
					comp[i] = components[i + 1];
				}
				curConditions = getConditionArrayFromArray(comp);
				// The next text lines take these conditions. needToUpdateLastLink is on, so the
				// passage before the if auto-links into the first branch.
				shouldAddCurCondToPsg = true;
				needToUpdateLastLink = true;
			}
			else if(curLine.contains("<<elseif") || curLine.contains("<<else if") || curLine.contains("(elseif") || curLine.contains("(else if"))//conditional logic
			{//even though this is an else if statement it should be added to the last ladder passage
				// Vector.lastElement throws on an empty vector, so a sub-passage must already
				// exist. The previous branch's last passage is queued to receive the chain's exit
				// target.
				if(passages.lastElement() != null)
					passagesLastInLadderLogic.addElement(passages.lastElement());
				else
				    System.out.println("TwineParser::parseRegularPassage - self.passages lastObject is nil.");
				String theLine = curLine;
				// strip any trailing '>' characters from the end of the line
				while(theLine.endsWith(">"))
				{
					theLine = theLine.substring(0, theLine.length() - 1);
				}
				String[] components = theLine.split(" ");
				int offset = 0;
				// The two-word forms <<else if and (else if have one more leading token to skip. For
				// example, <<else if $a is 1 gives $a, is, 1.
				if(curLine.contains("<<else if") || curLine.contains("(else if"))
				    offset++;
				String[] comp = new String[components.length - 1 - offset];
				for(int i = 0; i < comp.length; i++)
				{
					comp[i] = components[i + 1 + offset];
				}
				curConditions = getConditionArrayFromArray(comp);
				shouldAddCurCondToPsg = true;
				// Off so the previous branch's last passage is not auto-linked into this branch.
				needToUpdateLastLink = false;
			}
			else if(curLine.contains("<<else") || curLine.contains("(else"))
			{//even though this is an else statement it should be added to the last ladder passage
				if(passages.lastElement() != null)
					passagesLastInLadderLogic.addElement(passages.lastElement());
				else
				    System.out.println("TwineParser::parseRegularPassage - self.passages lastObject is nil.");
				// An else carries a single Else condition. shouldAddCurCondToPsg is still set from
				// the if, so the next line takes it.
				TwineConditional curCond = new TwineConditional();
				curCond.operator = TwineConditional.LLTwineConditionalOperator.LLTwineConditionalOperatorElse;
				curConditions = new Vector<TwineConditional>();
				curConditions.addElement(curCond);

				needToUpdateLastLink = false;
			}
			else if(curLine.contains("<<endif"))
			{
				// The final branch's last passage is queued too. shouldUpdateLastLadderPassages
				// then makes the next text or link line the exit of every branch.
				if(passages.lastElement() != null)
					passagesLastInLadderLogic.addElement(passages.lastElement());
				else
				    System.out.println("TwineParser::parseRegularPassage - self.passages lastObject is nil.");
				shouldAddCurCondToPsg = false;
				curConditions = new Vector<TwineConditional>();
				shouldUpdateLastLadderPassages = true;
				needToUpdateLastLink = false;
			}
			else
			{
				// Plain text: each such line becomes a separate sub-passage with its own auto
				// link.
				parseLineForSubPassage(curLine, title);
			}

        }
    }


    /**
     * Adds links to the latest sub-passage, or to a new passage that is not stored when none exist
     * yet. An auto-link list is replaced rather than extended, and pending effects move onto this
     * passage.
     */
    public void parseLineForLink(String curLine)
    {

        System.out.println("Parsing line with links:" + curLine);
		TwinePassage curPsg = new TwinePassage();

		if(passages.size() > 0)
		    curPsg = (TwinePassage)passages.lastElement();
		if(curPsg.links.size() > 0 && curPsg.links.elementAt(0).isAutoLink())
		    curPsg.links = new Vector<TwineLink>();
		if(variablesToAdd.size() > 0) {
			curPsg.variablesToChange = variablesToAdd;
			variablesToAdd = new HashMap<String, TwineOperation>();
		}
		if(messagesToAdd.size() > 0) {
			curPsg.messagesToShow = messagesToAdd;
			messagesToAdd = new HashMap<String, Object>();
		}
		if(eventsToAdd.size() > 0) {
			curPsg.eventsToBeTriggered = eventsToAdd;
			eventsToAdd = new Vector<Object>();
		}
		if(specialistsToAdd.size() > 0) {
			curPsg.specialistsToAdd = specialistsToAdd;
			specialistsToAdd = new Vector<Object>();
		}


		// link syntaxes: [[name|target]], [[name->target]], [[target<-name]]; the lookahead of the
		// last reads the name into group 1
		Pattern[] pattern = {Pattern.compile("(?:\\[\\[)(.*?)(?:\\|)(.*?)(?:\\]\\])", Pattern.CASE_INSENSITIVE),
				Pattern.compile("(?:\\[\\[)(.*?)(?:\\-\\>)(.*?)(?:\\]\\])", Pattern.CASE_INSENSITIVE),
				Pattern.compile("(?:\\[\\[)(?=.*?\\<\\-(.*?)\\]\\])(.*?)(?:\\<\\-).*?(?:\\]\\])", Pattern.CASE_INSENSITIVE)};
		Matcher matcher = null;
		int i;
        // Only the first syntax that matches anywhere on the line is used, so "[[Go|Cave]]
        // [[Wait->Camp]]" yields only the Go link. Reset rewinds the matcher so the loop below
        // also sees that first match.
        for (i = 0; i < pattern.length; i++) {
            matcher = pattern[i].matcher(curLine);
            // the first syntax that finds a link on the line is used
            if (matcher.find()){
                matcher.reset();
                break;
            }
        }
        // If no syntax matched, the matcher left from the last pattern finds nothing again and no
        // link is added.
        while (matcher.find()) {
			TwineLink link = buildLinkFromRegex(curLine, matcher);
            curPsg.links.addElement(link);
        }


		if(shouldUpdateLastLadderPassages)
		{
			if(conditionToUpdate != null)
			{
				System.out.println("TwineParser::parseLineForLink - self.conditionToUpdate.nextLogicPassageTitle:" + conditionToUpdate.nextLogicPassageTitle + ", curPsg.tId:" + curPsg.tId);
				// The first condition of the chain now names this passage as where its logic
				// continues.
				conditionToUpdate.nextLogicPassageTitle = curPsg.tId;

			}
			conditionToUpdate = null;
			System.out.println("TwineParser::parseLineForLink - just set self.conditionToUpdate to nil!");
			// Every branch end is given this passage's link vector itself, so they share one list
			// of links.
			for (i = 0; i < passagesLastInLadderLogic.size(); i++) {
				((TwinePassage)passagesLastInLadderLogic.elementAt(i)).links = curPsg.links;

			}
			shouldUpdateLastLadderPassages = false;
			passagesLastInLadderLogic = new Vector<Object>();
		}
	}

	/**
	 * Parses a set line into an operation keyed by variable name. "<<set $gold to 5>>" gives
	 * $gold, "to" and the number 5. A later set of the same variable before the next passage
	 * replaces this one.
	 */
	public void parseLineForVariables(String curLine)
	{

        System.out.println("Parsing line for variables:" + curLine);
		String theLine = curLine;
		while(theLine.endsWith(">"))
		{
			theLine = theLine.substring(0, theLine.length() - 1);
		}

		// Drops the leading keyword token before the spacing fix.
		String[] tempComponents = theLine.split(" ");
		String[] components = new String[tempComponents.length - 1];
		for(int i = 1; i < tempComponents.length; i++)
		{
			components[i-1] = tempComponents[i];
		}
		components = fixSpacingInArray(components);
		String varName = components[0];
		String operationStr;
		String number;
		if(components.length > 2) {
            operationStr = components[1];
            number = components[2];
        }
        else {
            String[] operands = components[2].split("=");
            operationStr = operands[0] + "=";
            number = operands[1];
        }
		TwineOperation operation = new TwineOperation();
		// Only unsigned digit strings become numbers. Anything else is stored as text.
		if(number.matches("[0-9]+"))
		{
            try {
                operation.number = Integer.parseInt(number);
            } catch (NumberFormatException e)
            {
            }
		}
		else
		{
            String rawString;
            String[] rawParts = new String[components.length - 2];
			for(int i = 0; i < rawParts.length; i++)
			{
				rawParts[i] = components[i+2];
			}

            // Rejoins the value tokens and removes the first and last characters, the surrounding
            // quotes. "\"Ann\"" becomes Ann.
            rawString = TextUtils.join(" ", rawParts).substring(1);
			rawString = rawString.substring(0, rawString.length() - 1);
			operation.value = rawString;
		}
		TwineOperation curOp = operation;
        curOp.setOperationFromString(operationStr);
		variablesToAdd.put(varName, curOp);

	}

	/**
	 * Makes one sub-passage from a text line. The first is named after the title and later ones
	 * get title plus "abcz" plus the count, so the third line of "Start" is "Startabcz2". The
	 * passage takes the pending effect containers, and new ones replace them.
	 */
	public void parseLineForSubPassage(String curLine, String title)
	{

		TwinePassage curPsg = new TwinePassage();
        String newPsgName;
		if(passages.size() == 0)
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

        // The AUTO link gets no target here. A later line fills it when the target is still empty,
        // and its duration is the reading time for this line.
        TwineLink link = new TwineLink();
		link.title = "AUTO";

		link.durationInSeconds = getLinkDurationForCharCount(curPsg.rawContent.length());
		curPsg.links.addElement(link);

		if(shouldAddCurCondToPsg)
        {
			// The passage shares the curConditions vector. elementAt(0) requires that vector to be
			// non-empty.
			curPsg.conditions = curConditions;
			conditionToUpdate = curPsg.conditions.elementAt(0);
			if(conditionToUpdate != null)
			{
                System.out.println("TwineParser::parseLineForSubPassage 1- self.conditionToUpdate: " + conditionToUpdate.variableName  + " conditionToUpdate.nextLogicPassageTitle: " + conditionToUpdate.nextLogicPassageTitle + ", curPsg.tId: " + curPsg.tId);
				if(conditionToUpdate.variableName != null)
                    System.out.println("conditionToUpdate.variableName:" + conditionToUpdate.variableName);
				else
				    System.out.println("conditionToUpdate.variableName is null!");
				// An existing continuation title is moved to this passage. A null one is left null
				// here.
				if(conditionToUpdate.nextLogicPassageTitle != null)
				{
					System.out.println("self.conditionToUpdate.nextLogicPassageTitle:" + conditionToUpdate.nextLogicPassageTitle + " curPsg.tId:" + curPsg.tId);
					conditionToUpdate.nextLogicPassageTitle = curPsg.tId;
				}
			}

		}

		if(shouldUpdateLastLadderPassages)
		{

			if(conditionToUpdate != null)
				conditionToUpdate.nextLogicPassageTitle = curPsg.tId;
			conditionToUpdate = null;
			// Each branch end gets this passage as its first link's target and first condition's
			// continuation, but only where those are still empty or null.
			for (int i = 0; i < passagesLastInLadderLogic.size(); i++) {

            	TwinePassage psg = (TwinePassage)passagesLastInLadderLogic.elementAt(i);
            	TwineLink lnk = psg.links.elementAt(0);
            	if(lnk.target.isEmpty())
            	    lnk.target = curPsg.tId;
            	if(psg.conditions.size() > 0)
            	{
                	TwineConditional conditional = psg.conditions.elementAt(0);
					if(conditional.nextLogicPassageTitle == null)
				    	conditional.nextLogicPassageTitle = curPsg.tId;
            	}
			}
			shouldUpdateLastLadderPassages = false;
			passagesLastInLadderLogic = new Vector<Object>();

		}

		// Chains consecutive lines. With "Hello" then "World" in "Intro", Intro's auto link
		// targets "Introabcz1". The flag starts false after a reset, and the ladder lines switch
		// it off so branch ends are not chained across branches.
		if(passages.size() > 0 && needToUpdateLastLink)
		{
			TwinePassage lastPsg = (TwinePassage)passages.lastElement();
			TwineLink lastLink = lastPsg.links.elementAt(0);
			if(lastLink.target.isEmpty())
			    lastLink.target = newPsgName;

		}
		// Re-enabled so the next text line links from this one.
		needToUpdateLastLink = true;
		if(curPsg != null)
		    passages.addElement(curPsg);

	}

	/**
	 * Group 1 is the link text and group 2 the target for all three syntaxes. Text containing AUTO
	 * or TIMER is read as a timer: its first digit begins the time and its name is cut just before
	 * it. "Timer 2m" gives 120 seconds and the name "Timer".
	 */
	private TwineLink buildLinkFromRegex(String curLine, Matcher linkMatch)
	{
		TwineLink link = new TwineLink();

		String lName = linkMatch.group(1);
		String lTarget = linkMatch.group(2);
		if(!lName.toUpperCase().contains("AUTO") && !lName.toUpperCase().contains("TIMER"))
		{
			link.durationInSeconds = defaultLinkDuration;
		}
		else
		{
			Pattern pattern = Pattern.compile("[0-9]", Pattern.CASE_INSENSITIVE);
			Matcher m = pattern.matcher(lName);
			if(m.find())
			{
				int multiplier = SECOND_MULTIPLIER;
				String timeString = lName.substring(m.start()).trim();
				// The suffix tests run in the order m, s, h, and only the final character is
				// removed. A digit string that does not parse gives -1.
				if(timeString.contains("m"))
				{
					timeString = timeString.substring(0, timeString.length() - 1);
					multiplier = MINUTE_MULTIPLIER;
				}
				else if(timeString.contains("s"))
				{
					timeString = timeString.substring(0, timeString.length() - 1);
					multiplier = SECOND_MULTIPLIER;
				}
				else if(timeString.contains("h"))
				{
					timeString = timeString.substring(0, timeString.length() - 1);
					multiplier = HOUR_MULTIPLIER;
				}

				int timeInSec = -1;
                try {
                    
                    timeInSec = Integer.parseInt(timeString.trim()) * multiplier;
                } catch (NumberFormatException e)
                {
                    
                }
				link.durationInSeconds = timeInSec;
				// Removes the character before the first digit, normally a space. A digit at index
				// 0 makes the end index -1 and throws.
				lName = lName.substring(0, m.start() - 1);
			}
			else
			{
				link.durationInSeconds = defaultLinkDuration;
			}
		}

		link.title = lName;
		// The target loses one trailing space. An empty target throws in
		// removeSpaceAtTheEndOfString.
		link.target = removeSpaceAtTheEndOfString(lTarget);

		// Titles over 39 characters are still kept and only produce a warning.
		if (link.title.length() > 39) {
			String warning = "WARNING, LINK:" + link.title + " IS GREATER THAN 39 CHARACTERS - TOO LONG TO FIT";
			System.out.println(warning);
			warnings.add(warning);
		}
		return link;
	}

	/**
	 * Starts from the default message duration truncated to int. A number in the label, with an
	 * optional m/s/h suffix, replaces it, and an unparsable number keeps the default.
	 */
	private int parseLineForTime(String curLine, Matcher linkMatch)
	{
		String lName = linkMatch.group(1);

		Pattern pattern = Pattern.compile("[0-9]", Pattern.CASE_INSENSITIVE);
		Matcher m = pattern.matcher(lName);
		int timeInSec = (int)defaultMsgDuration;
		if(m.find())
		{
			int multiplier = SECOND_MULTIPLIER;
			String timeString = lName.trim().substring(m.start());
			if(timeString.contains("m"))
			{
				timeString = timeString.substring(0, timeString.length() - 1);
				multiplier = MINUTE_MULTIPLIER;
			}
			else if(timeString.contains("s"))
			{
				timeString = timeString.substring(0, timeString.length() - 1);
				multiplier = SECOND_MULTIPLIER;
			}
			else if(timeString.contains("h"))
			{
				timeString = timeString.substring(0, timeString.length() - 1);
				multiplier = HOUR_MULTIPLIER;
			}

            try {
                timeInSec = Integer.parseInt(timeString) * multiplier;
            } catch (NumberFormatException e) {

            }
		}
		return timeInSec;
	}
    /**
     * The same reading-time calculation as getLinkDurationForCharCount, taking an int count.
     */
    double getDefaultLinkDurationForCharCount(int numberOfChar)
    {
        double toReturn = ((double)numberOfChar / AVG_READ_CHAR_SEC);
        if(readingMultiplier != 0.0)//no skipping of reading timer
        {
            toReturn*=readingMultiplier;
            if(toReturn < minimumLinkDuration)
                toReturn = minimumLinkDuration;
            if(toReturn > maximumLinkDuration)
                toReturn = maximumLinkDuration;
        }
        return toReturn;
    }

    /**
     * Writes the given bytes to a fixed file name in the external storage root. If the file cannot
     * be opened the method logs and returns; write and close failures are each logged and do not
     * stop the method.
     */
    void saveEncodedStory(byte[] story){
        File f = Environment.getExternalStorageDirectory();
        FileOutputStream fs;
        try {
            fs = new FileOutputStream(f.toString() + "/The Martian_en.enc");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        try{
            fs.write(story);
            fs.flush();
        }catch (Exception e){Log.d("poola",e.toString());}
        try{
            fs.close();
        }catch (Exception e){Log.d("poola",e.toString());}

    }

}
