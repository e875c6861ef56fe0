/*
 * Recognises the variable-length result frame by its layout instead of by template equality, and
 * decodes the number it carries. Because Rule.applyState calls isMatch as well, this override
 * governs both rule selection and the state change.
 */
package com.enterprise.alcosystems.MessageUtils;

import com.enterprise.alcosystems.MessageUtils.interfaces.IAction;

public class SuccessRule extends Rule {
    private static final int BYTE_FROM_AV = 126;
    private static final int BYTE_TO_AV = 127;

    public SuccessRule(MessageProcessorStates fromState, IBACMessage ifMessage,
                       MessageProcessorStates thenGoToState, IAction andExecuteAction, IBACMessage responseMessage) {
        super(fromState, ifMessage, thenGoToState, andExecuteAction, responseMessage);
    }

    @Override
    public boolean isMatch(MessageProcessor processor, IBACMessage incomingMessage) {

        int[] msg = incomingMessage.getRawMessage();

        return checkRawMessage(msg);
    }

    private static boolean checkRawMessage(int[] msg) {

        boolean result = false;
        if (msg.length > 5 && msg[0] == BYTE_FROM_AV && msg[1] == 97) {
            int nBytesInMsg = msg[2];
            // Example: {126, 97, 2, 5, 6, 127} has length 6; a count of 2 puts the closing byte at
            // index 5, which is also the last.
            if (nBytesInMsg+2+1 < msg.length) {
                // starts with FROM_AV, data length is nBytes,
                // then nBytes, TO_AV at the end
                if (msg[nBytesInMsg + 2 + 1] == BYTE_TO_AV &&
                        msg[msg.length - 1] == BYTE_TO_AV)
                    result = true;
            }
        }
        return result;
    }

    public static float parseValue(IBACMessage iBACMessage) {
        float value = -1.0f;

        int[] msg = iBACMessage.getRawMessage();
        if (SuccessRule.checkRawMessage(msg)) {
            int nBytesInMsg = msg[2];
            StringBuilder sb = new StringBuilder(256);
            for (int i=0; i<nBytesInMsg; i++) {
                // Each byte minus one is appended as decimal text: count 3 with bytes 1, 3, 6
                // gives "025", parsed as 25 and divided by 1000 to 0.025; a failed check or parse
                // returns -1.
                sb.append(msg[i+3]-0x01);
            }
            try {
                value = Float.parseFloat(sb.toString())/1000.0f;
            } catch (NumberFormatException e) {
            }
        }

        return value;
    }
}
