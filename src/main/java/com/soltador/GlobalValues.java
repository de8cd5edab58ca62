/*
 * Holds process-wide mutable state as public static fields that any class can read or write
 * directly, with no accessors or synchronization. Values last only as long as the process and
 * start from the initializers here, or from Java defaults (null, 0, 0.0, false) where none is
 * given.
 */
package com.soltador;

import java.io.File;

public class GlobalValues {
    public static String companyName;
    public static long tempReportID;
    public static float mRollMovable;
    public static float mRolls;
    public static boolean isMovableNegative = false;
    public static long mMachineLibraryReportID;
    public static boolean isTargetValuesUpdated = false;
    public static double globalHorizontalRatio = 0.0;
    public static double globalVerticalRatio = 0.0;
    public static boolean isFirstTime;
    public static String MACHINE_TRAIN_GRID_SHORTCUT_SELECTED_STATE = "NOT_SELECTED_STATE";
    public static boolean isMachineIDChanged = false;
    public static double FrontFootLive = 0.0;
    public static double BackFootLive = 0.0;
    public static double HorizontalAAngleLive = 0.0;
    public static double HorizontalBAngleLive = 0.0;
    public static String USER_SIGNED = "NAN";
    public static String CHECK_STATE = "NAN";
    public static int CHECK_COUPLING_AS_FOUND = 10;
    public static int CHECK_COUPLING_AS_CORRECTED = 10;

    public static String newMachineID;

    public static String MachineUUID;
    public static String reportMachineUUID;
    public static String report_name;
    public static String report_notes;

    /**
     * Starts null, so readers must handle the unset case before treating it as a file.
     */
    public static File output = null;
    public static String operatorName;
}
