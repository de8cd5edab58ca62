/*
 * Soft-foot report that joins CommonReport's data to a SoftFootMachine kept in its own field. The
 * machine travels three ways. In a Parcel it is written after the base fields and read back in
 * that same order. From a Cursor it is built from the same row as the report. In ContentValues,
 * getValues spreads its tolerances, lengths, ids, photo and thermal-growth values into columns
 * next to the base ones. The default constructor and the sample-data factory both leave a non-null
 * machine in place. shouldWeModifyDb and shouldWeUseInsert let callers decide whether to write the
 * row and how.
 */
package com.soltador.softfoot.objects;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.soltador.objects.CommonReport;
import com.soltador.objects.Company;
import com.soltador.utilities.ValueFormatter;

import java.util.Date;

public class SoftFootReport
        extends
        CommonReport<SoftFootMachine> {

    public static final Parcelable.Creator<SoftFootReport> CREATOR
            = new Parcelable.Creator<SoftFootReport>() {

        public SoftFootReport createFromParcel(Parcel in) {
            return new SoftFootReport(in);
        }

        public SoftFootReport[] newArray(int size) {
            return new SoftFootReport[size];
        }
    };

    /**
     * Backing field for getMachine and setMachine; writeToParcel and getValues both reach the
     * machine through it.
     */
    private SoftFootMachine machine;

    @SuppressWarnings("unused")
    public SoftFootReport() {
        super();
        this.setCompany(new Company());
        // Sets the field and also passes the same instance to setMachine, so getMachine is
        // non-null straight after construction.
        this.setMachine(machine = new SoftFootMachine());
        this.setDate(new Date());
        this.setUnread(true);
        this.setDisplayUnit(ValueFormatter.DisplayUnit.SYSTEM_DEFAULT);
    }

    public SoftFootReport(Company company, SoftFootMachine machine) {
        super(company, machine);
    }

    public SoftFootReport(Parcel in) {
        super(in);
        // This must run after super(in). writeToParcel writes the base fields first and the
        // machine last, and a Parcel must be read in the order it was written.
        machine = in.readParcelable(SoftFootMachine.class.getClassLoader());
    }

    public SoftFootReport(Cursor in) {
        super(in);
        // The machine's values come from the same cursor row as the report's own values.
        this.setMachine(new SoftFootMachine(in));
    }

    /**
     * Builds a report filled with fixed sample values: imperial-thou display, gap use, lengths and
     * tolerances. It calls getMachine with no null check because the default constructor has
     * already set a machine.
     */
    public static SoftFootReport setupFakeMeasurementsWithManagedObjectContext() {
        SoftFootReport report = new SoftFootReport();
        report.setUnread(false);
        report.setName("Test 3");
        report.setNotes("Test notes for third report.");
        report.setDate(new Date());
        report.setSerialDeviceUnitS("10075");
        report.setSerialDeviceUnitM("10076");
        report.setDisplayUnit(ValueFormatter.DisplayUnit.IMPERIAL_THOU);
        report.setUsesGap(true);
        report.setCompany(new Company("Foo company", "Oskar"));
        report.getMachine().setCouplingDiameter(0.114);
        report.getMachine().setLengthSToC(0.1);
        report.getMachine().setLengthCToM(0.1);
        report.getMachine().setLengthMToF1(0.2);
        report.getMachine().setLengthF1ToF2(0.3);
        report.getMachine().setAcceptableOffsetTolerance(0.00013);
        report.getMachine().setAcceptableAngleTolerance(0.001);
        report.getMachine().setExcellentOffsetTolerance(0.00006);
        report.getMachine().setExcellentAngleTolerance(0.0006);
        report.getMachine().setToleranceRpm("0000-1000");
        return report;
    }

    @Override
    public SoftFootMachine getMachine() {
        return machine;
    }

    @Override
    public void setMachine(SoftFootMachine machine) {
        this.machine = machine;
    }

    @Override
    public boolean shouldWeModifyDb() {
        // Gives false while no as-found result exists, so callers can skip the database write.
        return this.getResultAsFound() != null;
    }

    @Override
    public boolean shouldWeUseInsert() {
        // An id of 0L selects the insert path; any other id does not.
        return 0L == this.getId();
    }

    @Override
    public int describeContents() {
        return super.describeContents();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Written after the base fields, which is exactly where the Parcel constructor reads it
        // back.
        dest.writeParcelable(this.machine, flags);
    }

    @Override
    public ContentValues getValues() {
        // Starts from the base columns and adds 18 machine columns to them.
        final ContentValues values = super.getValues();
        final SoftFootMachine machine = this.getMachine();
        // When there is no machine, the same 18 keys are set to null instead of being left out. An
        // update then clears any machine values already stored rather than keeping them.
        if (machine != null) {

            values.put(
                    "softfootcheckperformed",
                    machine.isSoftFootCheckPerformed());
            values.put(
                    "acceptableangletolerance",
                    machine.getAcceptableAngleTolerance());
            values.put(
                    "acceptableoffsettolerance",
                    machine.getAcceptableOffsetTolerance());
            values.put("couplingdiameter",
                    machine.getCouplingDiameter());
            values.put(
                    "excellentangletolerance",
                    machine.getExcellentAngleTolerance());
            values.put(
                    "excellentoffsettolerance",
                    machine.getExcellentOffsetTolerance());

            values.put("lengthctom",
                    machine.getLengthCToM());
            values.put("lengthf1tof2",
                    machine.getLengthF1ToF2());
            values.put("lengthmtof1",
                    machine.getLengthMToF1());
            values.put("lengthstoc",
                    machine.getLengthSToC());
            values.put("tolerancerpm", machine.getToleranceRpm());

            values.put("machineid",
                    machine.getMachineId());
            // This mixed-case key matches the machineUuid column that the details table's foreign
            // key points to.
            values.put("machineUuid",
                    machine.getMachineUuid());

            values.put("photodata",
                    machine.getPhotoData());

            values.put(
                    "thermalgrowthverticaloffset",
                    machine.getThermalGrowthVerticalOffset());
            values.put(
                    "thermalgrowthhorizontaloffset",
                    machine.getThermalGrowthHorizontalOffset());
            values.put("thermalgrowthverticalangle",
                    machine.getThermalGrowthVerticalAngle());
            values.put(
                    "thermalgrowthhorizontalangle",
                    machine.getThermalGrowthHorizontalAngle());
        } else {
            values.putNull("softfootcheckperformed");
            values.putNull("acceptableangletolerance");
            values.putNull("acceptableoffsettolerance");
            values.putNull("couplingdiameter");
            values.putNull("excellentangletolerance");
            values.putNull("excellentoffsettolerance");
            values.putNull("lengthctom");
            values.putNull("lengthf1tof2");
            values.putNull("lengthmtof1");
            values.putNull("lengthstoc");
            values.putNull("tolerancerpm");
            values.putNull("machineid");
            values.putNull("machineUuid");
            values.putNull("photodata");
            values.putNull(
                    "thermalgrowthverticaloffset");
            values.putNull(
                    "thermalgrowthhorizontaloffset");
            values.putNull("thermalgrowthverticalangle");
            values.putNull(
                    "thermalgrowthhorizontalangle");
        }
        return values;
    }
}
