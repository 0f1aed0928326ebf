package com.quanotro.common;

/**
 * Unchecked exception carrying an error code, the parameter it concerns and a message.
 */
public class SipRuntimeException extends RuntimeException
{
    public SipRuntimeException(String code, String param, String message)
    {
        this(code, param, message, null);
    }

    public SipRuntimeException(String code, String param, String message, Throwable cause)
    {
        super(code + " [" + param + "] " + message, cause);
    }
}
