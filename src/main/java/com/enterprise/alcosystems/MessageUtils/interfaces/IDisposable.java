package com.enterprise.alcosystems.MessageUtils.interfaces;

/**
 * Interface for anything that depends on calling a dispose method before disposing of the object.
 */
public interface IDisposable {

    /**
     * Dispose needs to be called before disposing of objects implementing this interface.
     * This tells it to clean up any resources it may be using, like threads it created and listeners it has registered.
     *
     */
    public void dispose();
}
