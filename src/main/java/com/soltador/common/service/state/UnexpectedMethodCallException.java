package com.soltador.common.service.state;

/**
 * Thrown by a state that is asked to do something it cannot do in its situation.
 */
public class UnexpectedMethodCallException extends Exception
{
    /**
     * This is a checked exception, so every caller of onEnterState() through the interface must
     * catch or declare it.
     */
    public UnexpectedMethodCallException(String message)
    {
        super(message);
    }
}
