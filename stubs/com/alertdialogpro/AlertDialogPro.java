package com.alertdialogpro;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/**
 * Stand-in for the AlertDialogPro library (com.alertdialogpro.AlertDialogPro), which no registry
 * here serves: its builder is the AppCompat alert dialog builder.
 */
public class AlertDialogPro {

    private AlertDialogPro() {
    }

    public static class Builder extends AlertDialog.Builder {

        public Builder(Context context) {
            super(context);
        }
    }
}
