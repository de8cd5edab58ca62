/*
 * Declares an empty public class that holds no state and defines no methods.
 */
package com.soltador.softfoot.helper;

public class FirebaseReportLogApi {
}
