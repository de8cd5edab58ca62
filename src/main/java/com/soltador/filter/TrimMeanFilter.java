/*
 * Keeps a ring of recent samples and returns a trimmed mean: a sorted copy of the ring has its
 * edgeSize lowest and highest values discarded and the middle window averaged. Capacity is always
 * windowSize plus twice edgeSize, set through setSize, which every sizing path calls and which
 * clears the ring.
 */
package com.soltador.filter;

import java.util.Arrays;

public class TrimMeanFilter implements IFilter{
    private double[] mRawValues;
    private double[] mSortedValues;
    private double mFilteredValue;

    private int mWindowSize;
    private int mEdgeSize;
    private int mCapacity;
    private int mIterator;

    private final static float EDGE_PERCENTAGE = 0.25f;

    public TrimMeanFilter(int windowSize, int edgeSize) {
        setSize(windowSize, edgeSize);
    }

    public TrimMeanFilter(float period, int sampling) {
        setDuration(period,sampling);
    }

    public TrimMeanFilter(float period, int sampling, double init_value) {
        setDuration(period,sampling);
        // Prefilling makes early averages start from this value instead of zeros.
        Arrays.fill(mRawValues, init_value);
    }

    @Override
    public void addValue(double v) {
        // Ignores samples until a buffer has been allocated.
        if(mRawValues == null) {
            return;
        }

        mRawValues[mIterator] = v;
        mIterator = (mIterator + 1) % mCapacity;
    }

    @Override
    public double filter() {
        mSortedValues = mRawValues.clone();

        Arrays.sort(mSortedValues);

        // With capacity 20, edge 5 and window 10, sorted indices 5 to 14 are kept.
        mSortedValues = Arrays.copyOfRange(mSortedValues, mEdgeSize, mWindowSize + mEdgeSize);

        double sum = 0;

        for(double d : mSortedValues) {
            sum += d;
        }

        mFilteredValue = sum / mWindowSize;

        return mFilteredValue;
    }

    @Override
    public void resetValues() {
        mRawValues = new double[mCapacity];
        mIterator = 0;
    }

    public void resetValues(double init_value) {
        resetValues();
        Arrays.fill(mRawValues, init_value);
    }

    @Override
    public void setCapacity(int size) {
        mCapacity = size;
        // Integer division first: size 10 gives window 5 and edge 2, so the capacity becomes 9,
        // not 10.
        setSize(Math.max(1, Math.round(size / 2)), Math.round(size / 4));
    }

    public void setSize(int windowSize, int edgeSize) {
        mWindowSize = windowSize;
        mEdgeSize = edgeSize;
        mCapacity = mWindowSize + mEdgeSize*2;
        resetValues();
    }

    @Override
    public void setDuration(float period, int sampling) {
        float size  = period*sampling;
        // Period 1.0 at sampling 20 gives size 20: window 10, edge 5, capacity 20.
        setSize(Math.max(1, Math.round(0.50f * size)), Math.round(size * EDGE_PERCENTAGE));
    }
}
