package com.rennovan.commonresource.customdialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.rennovan.commonresource.commonutils.CommonUtilities;

public class DialogShower {

    /**
     * Does nothing for a finishing activity.
     */
    public static void showDialogSafely(AppCompatActivity activity, DialogFragment dialogFragment, String tag) {
        if (activity.isFinishing())
            return;
        // When isMarshmallowOrLater holds and isOreoOrLater does not, commitAllowingStateLoss
        // avoids an exception after state is saved. Elsewhere show is skipped once the activity's
        // state is saved.
        if (CommonUtilities.isMarshmallowOrLater() && !CommonUtilities.isOreoOrLater()) {
            FragmentManager manager = activity.getSupportFragmentManager();
            manager.beginTransaction().add(dialogFragment, tag).commitAllowingStateLoss();
        } else {
            FragmentManager manager = activity.getSupportFragmentManager();

            if (!manager.isStateSaved())
                dialogFragment.show(manager, tag);
        }
    }
}
