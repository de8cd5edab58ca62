package com.soltador.common.fragment;

import com.soltador.objects.Machine;

/**
 * Contract between the machine information fragments (machine info, library details) and the
 * activity that hosts them.
 */
public interface IMachineInfoFragment {

    /**
     * Implemented by the host activity; the fragments cast their activity to it when attached.
     */
    interface IMachineInformationFragmentListener {

        /**
         * The user is done; the machine has been saved.
         */
        void onMachineInformation(Machine machine);

        void onEditTolerances(int couplingDiameter);

        void onUpdateDistances();

        void onUpdateLiveChocks();

        void onUpdateCouplingDiameter();

        /**
         * Asks for the machine photo.
         */
        void onPhotoRequest();

        /**
         * Asks for the extra report photo at the given index.
         */
        void onPhotosRequest(int photoIndex);

        /**
         * Asks to find a machine by scanning its QR code.
         */
        void onScanQrCode();

        /**
         * Asks to attach a QR code to the machine, or, when it has one, to remove it.
         */
        void onLaunchQrReader(boolean hasTag);

        void onEditThermalGrowthCompensation();

        void onEditTargetValues();

        /**
         * Takes the platform android.app.Fragment, not the androidx Fragment these screens extend.
         */
        void onFragmentOnCreateOptionsMenu(android.app.Fragment fragment);
    }
}
