/*
 * Checks the parsing rules on small hand-written inputs. ParserClass is run on raw story HTML, and
 * TwineParser.parseRegularPassage on lists of passage lines, whose results are read from the
 * parser's passages list. Host.newProcess and a new getInstance run before each test. The tests
 * index passages from 0, so each relies on seeing only its own passages.
 */
package com.seldavo.storyengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldavo.storyengine.model.TwineConditional;
import com.seldavo.storyengine.model.TwineOperation;
import com.seldavo.storyengine.model.passage.TwinePassage;
import com.seldavo.themartian.Host;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the story file is read by. */
@RunWith(RobolectricTestRunner.class)
public class ParserRulesTest {
    private TwineParser parser;

    @Before
    public void freshParser() {
        Host.newProcess();
        parser = TwineParser.getInstance(Host.app());
    }

    @Test
    public void onlyPassagesBecomeElementsWithTheirTextDecoded() {
        // The style block's &gt; lies outside any passage, so only the two tw-passagedata elements
        // count. The name attribute shows its quotes decoded only after ParserElement split the
        // attributes, and the body mixes decimal and hex character references.
        Vector<ParserElement> elements = new ParserClass().parse(
                "<tw-storydata name=\"s\"><style>p &gt; a {}</style>\n"
                        + "<tw-passagedata pid=\"1\" name=\"Lee&#39;s &quot;hi&quot; &amp; bye\" tags=\"\">&lt;&lt;set $a = 1&gt;&gt;\n"
                        + "Fish &amp; chips &#39;here&#x27;</tw-passagedata>"
                        + "<tw-passagedata pid=\"2\" name=\"Two\" tags=\"\"></tw-passagedata></tw-storydata>");

        assertEquals(2, elements.size());
        assertEquals("Lee's \"hi\" & bye", elements.get(0).getContentForAttributeName("name"));
        assertEquals("<<set $a = 1>>\nFish & chips 'here'", elements.get(0).content);
        assertEquals("Two", elements.get(1).getContentForAttributeName("name"));
        // An empty passage body gives an empty content string.
        assertEquals("", elements.get(1).content);
        // A tag name in front of the attributes does not stop getContentForAttributeName from
        // finding them.
        assertEquals("en", new ParserElement("p lang=\"en\" id=\"x\">hi").getContentForAttributeName("lang"));
    }

    @Test
    public void anElseifKeepsItsNumberAndATriggerEventItsName() {
        // The expected layout is: index 0 holds the opening text, indexes 1 to 3 hold the if,
        // elseif and else branches (suffixes abcz1 to abcz3), and abcz4 holds the line after
        // endif. The trigger line's event lands on the if branch.
        parser.parseRegularPassage("Door", new String[] {
                "The door is shut.",
                "<<Trigger Event: door_open>>",
                "<<if $keys >= 2>>",
                "It opens.",
                "<<elseif $keys > 1>>",
                "It opens a crack.",
                "<<else>>",
                "It stays shut.",
                "<<endif>>",
                "I walk on."});

        TwinePassage elseif = (TwinePassage) parser.passages.get(2);
        TwineConditional condition = elseif.conditions.get(0);
        assertEquals("Doorabcz2", elseif.tId);
        assertEquals("$keys", condition.variableName);
        // The elseif keeps its own test, > 1, rather than the if's >= 2.
        assertEquals(TwineConditional.LLTwineConditionalOperator.LLTwineConditionalOperatorGreaterThan, condition.operator);
        assertEquals(1, condition.number);
        assertEquals("door_open", ((TwinePassage) parser.passages.get(1)).eventsToBeTriggered.get(0));
        // every branch goes on to the line after the ladder
        for (int branch = 1; branch <= 3; branch++) {
            assertEquals("Doorabcz4", ((TwinePassage) parser.passages.get(branch)).links.get(0).target);
        }

        // The same ladder in parenthesised syntax, with "else if" written as two words. Its last
        // branch is read even though no closing line follows.
        parser.parseRegularPassage("Gate", new String[] {
                "The gate is shut.", "(if $keys >= 2)", "It opens.", "(else if $keys > 1)", "It opens a crack."});
        TwinePassage crack = (TwinePassage) parser.passages.lastElement();
        assertEquals("It opens a crack.", crack.rawContent);
        assertEquals("$keys", crack.conditions.get(0).variableName);
    }

    @Test
    public void setLinesBecomeOperationsOnTheNextLine() {
        // Each set line attaches to the next text line, so all three operations sit on the
        // "Shopping." passage at index 0.
        parser.parseRegularPassage("Store", new String[] {
                "<<set $gold = 5>>", "<<set $trips += 2>>", "<<set $name = \"Ada Lovelace\">>", "Shopping."});

        TwinePassage passage = (TwinePassage) parser.passages.get(0);
        TwineOperation gold = passage.variablesToChange.get("$gold");
        TwineOperation trips = passage.variablesToChange.get("$trips");
        assertEquals(TwineOperation.LLTwineOperationType.LLTwineOperationSet, gold.opType);
        assertEquals(5, gold.number);
        assertEquals(TwineOperation.LLTwineOperationType.LLTwineOperationPlusEqual, trips.opType);
        // += 2 is stored as an operation rather than a value: applied to 5 it gives 7.
        assertEquals(7, trips.newValueAfterOperationOnNumber(5));
        // A quoted text value loses its quotes and keeps its inner space.
        assertEquals("Ada Lovelace", passage.variablesToChange.get("$name").value);
    }

    @Test
    public void linksCarryTheirTargetsInEachSyntaxAndTheirTimes() {
        // Each line of links attaches to the text line before it, giving three passages at indexes
        // 0 to 2.
        parser.parseRegularPassage("Wait", new String[] {
                "Hold on.", "[[AUTO 2h|Later]] [[CHECKIN radio|Radio]] [[Timer 30|Gone]]",
                "Which way?", "[[Go on->Onward]] [[Go back->Home]]", "Really?", "[[Home<-Turn round]]"});

        TwinePassage passage = (TwinePassage) parser.passages.get(0);
        // AUTO 2h is 2 × 3600 = 7200 seconds. A bare Timer number is taken as seconds, here 30.
        assertEquals(7200.0, passage.links.get(0).durationInSeconds, 0);
        assertTrue(passage.links.get(0).isAutoLink());
        assertTrue(passage.links.get(1).isCheckInLink());
        assertEquals(30.0, passage.links.get(2).durationInSeconds, 0);
        assertTrue(passage.links.get(2).isTimerLink());
        TwinePassage arrows = (TwinePassage) parser.passages.get(1);
        // With -> the title is on the left and the target on the right. With <- the target is on
        // the left, as the last link shows.
        assertEquals("Go on", arrows.links.get(0).title);
        assertEquals("Onward", arrows.links.get(0).target);
        assertEquals("Home", arrows.links.get(1).target);
        assertEquals("Turn round", ((TwinePassage) parser.passages.get(2)).links.get(0).title);
        assertEquals("Home", ((TwinePassage) parser.passages.get(2)).links.get(0).target);
    }
}
