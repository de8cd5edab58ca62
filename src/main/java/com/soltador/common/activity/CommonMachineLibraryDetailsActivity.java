package com.soltador.common.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.vision.barcode.Barcode;
import com.soltador.common.R;
import com.soltador.common.fragment.CommonMachineDetailsFragment;
import com.soltador.common.fragment.CommonMachineListFragment;
import com.soltador.common.fragment.CommonReportFragment;
import com.soltador.common.fragment.CommonReportListFragment;
import com.soltador.common.fragment.IMachineInfoFragment;
import com.soltador.objects.Machine;

/**
 * A library machine's details on a small screen: the details fragment, built from this activity's
 * extras ("ARG_MACHINE_UUID"), and a "start new alignment" action. The QR code and photo flows are
 * the library's.
 */
public abstract class CommonMachineLibraryDetailsActivity extends ToolbarActivity implements
        IMachineInfoFragment.IMachineInformationFragmentListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_machine_library_details);
        setupToolbar(true);
        setToolbarTitle(R.string.MachineLibraryKey);
        setToolbarSubTitle(null);
        setLeftAction(null, null);
        setRightAction(getString(R.string.StartNewAlignmentKey), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String machineUuid = CommonMachineLibraryActivity.getSelectedMachineUuid(CommonMachineLibraryDetailsActivity.this);
                if (!TextUtils.isEmpty(machineUuid)) {
                    startMeasurementFor(machineUuid);
                }
            }
        });

        if (getSupportFragmentManager().findFragmentByTag(CommonMachineDetailsFragment.TAG) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, getMachineDetailsFragment(getIntent().getExtras()), CommonMachineDetailsFragment.TAG)
                    .commit();
        }
    }

    /**
     * Opens a report of this machine, when the app gives a report screen.
     */
    public void onReportSelected(boolean fromCache, long reportId) {
        Intent intent = getReportDetailIntent(this);
        if (intent != null) {
            intent.putExtra("EXTRA_REPORT_ID", reportId);
            startActivity(intent);
        }
    }

    @Override
    public void onScanQrCode() {
        CommonMachineLibraryActivity.startBarcodeReader(this, CommonMachineLibraryActivity.REQ_FIND_BARCODE);
    }

    @Override
    public void onLaunchQrReader(boolean hasTag) {
        if (!hasTag) {
            CommonMachineLibraryActivity.startBarcodeReader(this, CommonMachineLibraryActivity.REQ_ADD_BARCODE);
        } else {
            final String machineUuid = CommonMachineLibraryActivity.getSelectedMachineUuid(this);
            CommonMachineLibraryActivity.confirmQrCodeRemoval(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteQrCodeFor(machineUuid);
                }
            });
        }
    }

    @Override
    public void onPhotoRequest() {
        CommonMachineLibraryActivity.requestPhoto(this);
    }

    @Override
    public void onPhotosRequest(int photoIndex) {
        // A library machine has a single photo.
    }

    /**
     * Library edits are written at once, so there is nothing left to hand back.
     */
    @Override
    public void onMachineInformation(Machine machine) {
    }

    @Override
    public void onEditTolerances(int couplingDiameter) {
        EditTolerancesActivity.startActivityForResult(this, findViewById(android.R.id.content), null,
                couplingDiameter, CommonMachineLibraryActivity.REQ_EDIT_TOLERANCES, null);
    }

    @Override
    public void onUpdateDistances() {
    }

    @Override
    public void onUpdateLiveChocks() {
    }

    @Override
    public void onUpdateCouplingDiameter() {
    }

    @Override
    public void onEditThermalGrowthCompensation() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        CommonMachineLibraryActivity.onPermissionResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == CommonMachineLibraryActivity.REQ_ADD_BARCODE) {
            requestAddBarCode((Barcode) data.getParcelableExtra(BarcodeReaderActivity.EXTRA_BARCODE_KEY));
        } else if (requestCode == CommonMachineLibraryActivity.REQ_FIND_BARCODE) {
            requestFindBarCode((Barcode) data.getParcelableExtra(BarcodeReaderActivity.EXTRA_BARCODE_KEY));
        } else if (requestCode == CommonMachineLibraryActivity.REQ_SELECT_PICTURE) {
            ContentValues values = CommonMachineLibraryActivity.storePicture(this, data);
            String machineUuid = CommonMachineLibraryActivity.getSelectedMachineUuid(this);
            if (values != null && !TextUtils.isEmpty(machineUuid)) {
                selectedPicture(machineUuid, values);
            }
        }
    }

    public abstract void onSelectedMachine(String machineUuid);

    /**
     * Loads the machine and hands it back to the caller for a new alignment.
     */
    protected abstract void startMeasurementFor(String machineUuid);

    protected abstract void selectedPicture(String machineUuid, ContentValues values);

    protected abstract void requestEditTolerance(Bundle arguments);

    protected abstract void requestAddBarCode(Barcode barcode);

    protected abstract void requestFindBarCode(Barcode barcode);

    protected abstract void deleteQrCodeFor(String machineUuid);

    protected abstract CommonMachineDetailsFragment getMachineDetailsFragment(Bundle arguments);

    protected abstract CommonReportListFragment getReportListFragment(Bundle arguments);

    protected abstract CommonMachineListFragment getMachineListFragment(Bundle arguments);

    protected abstract CommonReportFragment getReportDetailsFragment(Bundle arguments);

    protected abstract Intent getMachineDetailIntent(Context context);

    protected abstract Intent getReportDetailIntent(Context context);
}
