package com.soltador.common.measurement.state;

/**
 * Marks the states that show a result rather than take a reading.
 */
public interface IResultState extends IMeasureState {
}
