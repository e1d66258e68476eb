/*
 * Holds one story condition: an operator, a comparison number and the current value of a named
 * variable, all filled in by callers before evaluation. setConditionFromString maps operator text
 * onto the enum. isTrue compares variableValue against number.
 * checkIfStatementIsTrueWithConditions scans an ordered list and stops at the first condition that
 * holds.
 */
package com.seldavo.storyengine.model;

import java.util.Vector;

public class TwineConditional {
    /* Operators */
    public enum LLTwineConditionalOperator {
        LLTwineConditionalOperatorLessThan,
        LLTwineConditionalOperatorLessThanOrEqual,
        LLTwineConditionalOperatorEqual,
        LLTwineConditionalOperatorGreaterThan,
        LLTwineConditionalOperatorGreaterThanOrEqual,
        LLTwineConditionalOperatorElse,
        LLTwineConditionalOperatorVisited,
        LLTwineConditionalOperatorNotEqual
    }

    /* Variables */
    public String nextLogicPassageTitle;
    public LLTwineConditionalOperator operator;
    public int number;
    public String variableName;
    /**
     * Must be set to the variable's current value before isTrue is called, because isTrue reads
     * only this field and never looks the variable up by variableName.
     */
    public int variableValue;

    /* Helpers */
    public boolean isTrue() {
        boolean toReturn = false;

        // Switching on a null operator throws NullPointerException, so operator must be set first;
        // setConditionFromString never produces Else or Visited, which have to be assigned
        // directly.
        switch (this.operator)
        {
            case LLTwineConditionalOperatorGreaterThanOrEqual:
                if (variableValue >= number) { toReturn = true; }
                break;

            case LLTwineConditionalOperatorGreaterThan:

                if (variableValue > number) { toReturn = true; }
                break;

            case LLTwineConditionalOperatorEqual:
                if (variableValue == number) { toReturn = true; }
                break;

            case LLTwineConditionalOperatorLessThan:
                if (variableValue < number) { toReturn = true; }
                break;

            case LLTwineConditionalOperatorLessThanOrEqual:
                if (variableValue <= number) { toReturn = true; }

                break;

            case LLTwineConditionalOperatorElse:
                // Else holds unconditionally, so in a condition list it matches whenever the scan
                // reaches it.
                toReturn = true;
                break;

            // Visited ignores number: any positive variableValue counts, so 1 or 3 is true and 0
            // or -1 is false.
            case LLTwineConditionalOperatorVisited:
                if (variableValue > 0) { toReturn = true; }
                break;

            case LLTwineConditionalOperatorNotEqual:
                if (variableValue != number) { toReturn = true; }
                break;

            default:
                System.out.println("Error determining variable truth");
                break;
        }

        return toReturn;
    }

    /**
     * Unrecognised text leaves operator unchanged without logging. Ignoring case matters only for
     * the word form, so 'IS' and 'Is' also mean Equal, and '!' is taken as NotEqual just like
     * '!='.
     */
    public void setConditionFromString(String str) {
        if (str.equalsIgnoreCase("is") || str.equalsIgnoreCase("==")) { operator = LLTwineConditionalOperator.LLTwineConditionalOperatorEqual; }
        else if (str.equalsIgnoreCase(">=")) { operator = LLTwineConditionalOperator.LLTwineConditionalOperatorGreaterThanOrEqual; }
        else if (str.equalsIgnoreCase(">")) { operator = LLTwineConditionalOperator.LLTwineConditionalOperatorGreaterThan; }
        else if (str.equalsIgnoreCase("<=")) { operator = LLTwineConditionalOperator.LLTwineConditionalOperatorLessThanOrEqual; }
        else if (str.equalsIgnoreCase("<")) { operator = LLTwineConditionalOperator.LLTwineConditionalOperatorLessThan; }
        else if (str.equalsIgnoreCase("!=") || str.equalsIgnoreCase("!")) { operator = LLTwineConditionalOperator.LLTwineConditionalOperatorNotEqual; }
    }

    /*
        Returns the first condition that holds, or null if none does.
     */
    public static TwineConditional checkIfStatementIsTrueWithConditions(Vector<TwineConditional> conditions) {
        TwineConditional conditionToReturn = null;
        // Order decides the result: the scan stops at the first true condition, so an Else early
        // in the list hides every condition after it. String elements are skipped without being
        // evaluated.
        for (int i = 0; i < conditions.size(); i++) {
            Object obj = conditions.elementAt(i);
            if (!(obj instanceof String)) {
                TwineConditional condition = (TwineConditional)obj;
                if (condition.isTrue()) { conditionToReturn = condition; break; }
            }
        }

        return conditionToReturn;
    }
}
