/*
 * Keeps a fixed-size ring of recent samples and returns their plain mean; setCapacity or
 * setDuration must run first, since they allocate the buffer that addValue and filter use.
 */
package com.soltador.filter;

public class AverageFilter implements IFilter {
    private int mCapacity;
    private double[] mRawValues;
    private int mIterator;

    private double mFilteredValues;

    @Override
    public void addValue(double value) {
        mRawValues[mIterator] = value;
        // Wraps to slot 0 after the last one, overwriting the oldest sample.
        mIterator = (mIterator + 1) % mCapacity;
    }

    @Override
    public double filter() {
        mFilteredValues = 0;

        for(int i = 0; i < mCapacity; ++i) {
            mFilteredValues += mRawValues[i];
        }

        // Divides by the full capacity, so unfilled slots count as zeros until the ring has been
        // filled once.
        mFilteredValues /= mCapacity;

        return mFilteredValues;
    }

    @Override
    public void resetValues() {
        mRawValues = new double[mCapacity];
        mIterator = 0;
    }

    @Override
    public void setCapacity(int size) {
        mCapacity = size;
        resetValues();
    }

    @Override
    public void setDuration(float period, int sampling) {
        // Period 0.5 at sampling 10 gives 5 slots; a product rounding to 0 is raised to 1.
        mCapacity = Math.max(1, (int)Math.round(period*sampling));
        resetValues();
    }
}
