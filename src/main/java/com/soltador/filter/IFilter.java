package com.soltador.filter;

/**
 * A filter over a buffer of samples: values are added one by one and {@link #filter()} returns
 * the filtered value of the samples currently held.
 */
public interface IFilter {

    /**
     * Adds one sample, overwriting the oldest once the buffer is full.
     */
    void addValue(double value);

    /**
     * @return the filtered value of the samples held
     */
    double filter();

    /**
     * Empties the buffer (every slot back to zero).
     */
    void resetValues();

    /**
     * Sets the number of samples held and empties the buffer.
     */
    void setCapacity(int size);

    /**
     * Sizes the buffer for a period in seconds at a sampling rate in Hz, and empties it.
     */
    void setDuration(float period, int sampling);
}
