package com.soltador.common.measurement.listener;

/**
 * Common type of the listeners to calculation results; the measurement manager calls the
 * sub-interface each listener implements.
 */
public interface ICalculationsListener {
}
