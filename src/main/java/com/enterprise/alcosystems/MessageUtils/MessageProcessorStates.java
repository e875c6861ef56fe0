/*
 * States of a MessageProcessor; each Rule matches on one of them and moves the processor to
 * another.
 */
package com.enterprise.alcosystems.MessageUtils;

public enum MessageProcessorStates {
	NOT_DEFINED,
    NOT_CONNECTED,
    CONNECTED,
    WAITING_FOR_RESPONSE,
    READY,
    TEST_IN_PROGRESS,
    TEST_RECEIVED,
    ERROR,
    WAITING_FOR_DATE_ACC,
    COMPLETED
}
