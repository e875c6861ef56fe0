/*
 * Checked exception for Smartphone HTTP transactions that carries a Type category and its own
 * message; both are fixed at construction and read back through getType, getMessage and toString.
 */
package com.enterprise.alcosystems.exception;

/**
 * Exceptions specific to Smartphone HTTP transactions.
 */
public class SmartphoneException extends Exception {
    
    private static final long serialVersionUID = 2995757905327823769L;
    
    protected final Type mType;
    protected final String mMessage;
    
    public static enum Type {
        IO_EXCEPTION, HTTP_EXCEPTION, FAILURE_RESPONSE, JASON_PARSE_FAIL, XML_PARSER_EXCEPTION, URI_SYNTAX_EXCEPTION
    }

    /**
     * The message is kept in mMessage and not passed to the Exception constructor, which is why
     * getMessage is overridden to return it.
     */
    public SmartphoneException(Type type, String msg) {
        mType = type;
        mMessage = msg;
    }
    
    public Type getType() {
        return mType;
    }
    
    @Override
    public String getMessage() {
        return mMessage;
    }
    
    @Override
    public String toString() {
        // A null type makes this throw NullPointerException from mType.name().
        return String.format("SmartphoneException: %s. Message: %s", mType.name(), mMessage);
    }
}
