/*
 * Describes one arithmetic update to an integer story variable. setOperationFromString picks the
 * operator from script text, and newValueAfterOperationOnNumber applies it with the field number
 * as the right-hand operand.
 */
package com.seldavo.storyengine.model;

public class TwineOperation {
    /* Operations */
    public enum LLTwineOperationType {
        LLTwineOperationTimesEqual,
        LLTwineOperationPlusEqual,
        LLTwineOperationMinusEqual,
        LLTwineOperationDivideEqual,
        LLTwineOperationSet
    }

    /* Variables */
    public int  number = 0;
    public LLTwineOperationType opType = LLTwineOperationType.LLTwineOperationDivideEqual;
    public String value = "";

    /* Helpers */
    public void setOperationFromString(String str) {
        // Both '=' and 'to' mean Set; unrecognised text is logged and leaves opType as it was.
        if (str.equalsIgnoreCase("=") || str.equalsIgnoreCase("to")) { opType = LLTwineOperationType.LLTwineOperationSet; }
        else if (str.equalsIgnoreCase("*=")) { opType = LLTwineOperationType.LLTwineOperationTimesEqual; }
        else if (str.equalsIgnoreCase("+=")) { opType = LLTwineOperationType.LLTwineOperationPlusEqual; }
        else if (str.equalsIgnoreCase("-=")) { opType = LLTwineOperationType.LLTwineOperationMinusEqual; }
        else if (str.equalsIgnoreCase("/=")) { opType = LLTwineOperationType.LLTwineOperationDivideEqual; }
        else { System.out.println("Error setting optype from string"); }
    }

    /**
     * The parameter shadows the field: the argument is the variable's current value and
     * this.number is the operand. For example, PlusEqual with this.number 5 applied to 3 gives 8,
     * while Set ignores the argument and returns 5. Sums, differences and products wrap on int
     * overflow.
     */
    public int newValueAfterOperationOnNumber(int number) {
        int toReturn = 0;

        switch (opType) {
            case LLTwineOperationSet:
                toReturn = this.number;
                break;

            case LLTwineOperationPlusEqual:
                toReturn = number + this.number;
                break;

            case LLTwineOperationDivideEqual:
                // The quotient is computed in double and truncated toward zero by the cast, so 7
                // /= 2 gives 3 and -7 /= 2 gives -3.
                toReturn = (int)((double)number / (double)this.number);
                break;

            case LLTwineOperationMinusEqual:
                toReturn = number - this.number;
                break;

            case LLTwineOperationTimesEqual:
                toReturn = number * this.number;
                break;

            default:
                System.out.println("Error with operating on number");
                break;
        }

        return toReturn;
    }
}
