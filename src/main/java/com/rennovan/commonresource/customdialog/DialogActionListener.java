/*
 * Callback for a dialog's accept or decline choice, keyed by dialog id.
 */
package com.rennovan.commonresource.customdialog;

public interface DialogActionListener {
    void onPositive(int id);
    void onNegative(int id);

}
