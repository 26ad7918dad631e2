/*
 * Static helpers an Android app calls for shared screens and actions. An about box and a feedback
 * prompt are shown through ConfirmationDialogFragment. An exit dialog either lists the apps
 * AppWallAdapter counts as missing or shows a plain exit message. Other helpers launch sharing,
 * the Play Store and the app wall activity. The exit dialogs' more-apps button calls openAppWall,
 * which also records the time in AppWallPrefs. Most launch helpers catch exceptions from
 * startActivity so that a missing handler does not crash the caller, and the rest are a
 * text-centering draw helper and SDK level checks.
 */
package com.rennovan.commonresource.commonutils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.commonresource.R;

import com.rennovan.commonresource.appwall.AppWallActivity;
import com.rennovan.commonresource.appwall.AppWallAdapter;
import com.rennovan.commonresource.appwall.AppWallPrefs;
import com.rennovan.commonresource.customdialog.ConfirmationDialogFragment;
import com.rennovan.commonresource.customdialog.CustomDialog;
import com.rennovan.commonresource.customdialog.DialogActionListener;

import java.util.List;

public class CommonUtilities {
    /**
     * Adds a vertical DividerItemDecoration that draws the given drawable between rows; each call
     * adds a further decoration rather than replacing an earlier one.
     */
    public static void addDivider(final Context context, final RecyclerView recyclerView, final int drawableId) {
        final DividerItemDecoration itemDecorator = new DividerItemDecoration(context,
                DividerItemDecoration.VERTICAL);
        itemDecorator.setDrawable(context.getResources().getDrawable(drawableId));
        recyclerView.addItemDecoration(itemDecorator);
    }

    /**
     * ACTION_SENDTO with a mailto URI is matched by email apps, and the subject is prefilled.
     * startActivity throws when no app handles it, which is why the one caller wraps this in a
     * try.
     */
    private static void sendEmail(final String subject, final Context context, final String feedbackAddress) {
        final Uri uri = Uri.parse("mailto:" + feedbackAddress);
        final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(intent);
    }

    public static void showAboutDialog(final AppCompatActivity activity, final int appNameResId, final String feedbackAddress) {
        // Stays empty when the package lookup throws, so the about text then shows no version.
        String thisVersionName = "";
        final PackageManager pm = activity.getPackageManager();
        try {
            final PackageInfo packageInfo = pm.getPackageInfo(activity.getPackageName(), 0);
            if(packageInfo != null) {
                thisVersionName = packageInfo.versionName;
            }
        } catch (final Exception ignored) {
        }
        // With -1 the neutral button is hidden, so the only button is the R.string.ok one, placed
        // in the positive slot. With a null listener, the fragment falls back to the activity if
        // it implements DialogActionListener.
        final ConfirmationDialogFragment aboutDialog = ConfirmationDialogFragment.newInstance(269519240, null,  activity.getString(R.string.aboutMessage, activity.getResources().getString(appNameResId), thisVersionName, feedbackAddress), -1, R.string.ok);
        // Shown through the activity's support fragment manager under a fixed tag; the id given to
        // newInstance is what a DialogActionListener receives back.
        aboutDialog.show(activity.getSupportFragmentManager(), "about_dialog");
    }

    /**
     * When countMissingApps reports none, this returns createExitDialog's plain version, so the
     * caller always gets a dialog to show. The list view is inflated with a null parent, which is
     * what the InflateParams suppression covers.
     */
    @SuppressLint("InflateParams")
    public static Dialog showAppWallDialog(final Activity activity, final String admobId, final int titleId) {
        final int missingCount = AppWallAdapter.countMissingApps(activity);
        if(missingCount == 0) {
            // No missing apps.
            return createExitDialog(activity);
        }
        final LayoutInflater layoutInflater = activity.getLayoutInflater();
        final View contentView = layoutInflater.inflate(R.layout.appWallDialog, null);
        final RecyclerView listApps = contentView.findViewById(R.id.appList);
        CommonUtilities.addDivider(activity, listApps, R.drawable.divider);
        final String customTitle;
        // -1 means no custom title, and the adapter is then given null.
        if(titleId != -1) {
            customTitle = activity.getResources().getString(titleId);
        } else {
            customTitle = null;
        }
        final AppWallAdapter adapter = new AppWallAdapter(activity, customTitle);
        listApps.setLayoutManager(new LinearLayoutManager(activity));
        listApps.setAdapter(adapter);

        final CustomDialog.Builder builder = new CustomDialog.Builder(activity);

        // Exit calls adapter.release() before finish(); the more-apps button leaves the adapter
        // alive because the activity keeps running.
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                adapter.release();
                activity.finish();
            }
        });

        builder.setNeutralButton(R.string.moreApps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                openAppWall(activity, admobId);
            }
        });

        builder.setCustomView(contentView);
        return builder.create();
    }

    /**
     * Used when there are no missing apps: it shows R.string.exitMessage instead of a list, with
     * the same exit and more-apps buttons, and opens the wall without an admob id.
     */
    public static Dialog createExitDialog(final Activity activity) {
        final CustomDialog.Builder builder = new CustomDialog.Builder(activity);
        builder.setPositiveButton(R.string.exit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });
        builder.setNeutralButton(R.string.moreApps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    openAppWall(activity, null);
                } catch (Exception ignore) {
                }
            }
        });
        builder.setMessage(R.string.exitMessage);
        builder.setFocusedButton(2);
        return builder.create();
    }

    /**
     * Lets the fragment manager own the exit dialog. titleResId defaults to -1, which gives no
     * custom title, and the wall is opened without an admob id.
     */
    public static class AppWallDialogFragment extends DialogFragment {
        int titleResId = -1;

        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            return CommonUtilities.showAppWallDialog(getActivity(), null, titleResId);
        }
    }

    public static void showFeedbackDialog(final AppCompatActivity activity, final String feedbackAddress) {
        // Used as the subject only when the label lookup throws NameNotFoundException.
        String appName = "feecback";
        try {
            final PackageManager packageManager = activity.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(activity.getPackageName(), 0);
            appName = (String)packageManager.getApplicationLabel(applicationInfo);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        // Copied into a final local so the anonymous listener below can capture it.
        final String subject = appName;
        final String message = activity.getResources().getString(R.string.feedbackMessage);
        // ConfirmationDialogFragment puts the send label in its neutral slot, which reports
        // onPositive, and the cancel label in its positive slot, which reports onNegative. So send
        // opens the email and cancel does nothing, and any exception from starting the mail app is
        // swallowed.
        final ConfirmationDialogFragment dialogFragment = ConfirmationDialogFragment.newInstance(269519239, new DialogActionListener() {
            @Override
            public void onPositive(final int dialogId) {
                try {
                    CommonUtilities.sendEmail(subject, activity, feedbackAddress);
                } catch(final Exception ignore) {
                }
            }

            @Override
            public void onNegative(final int dialogId) {
            }
        }, message, R.string.send, R.string.cancel);
        dialogFragment.show(activity.getSupportFragmentManager(), "feedback_dialog");
    }

    /**
     * Opens the system chooser with plain text built from R.string.shareMessage, filled with the
     * app label and a Play Store web link for this package. If the label lookup fails, a fixed
     * placeholder name is used.
     */
    public static void shareApp(final Context context) {
        String appName = "App Name";
        try {
            final PackageManager packageManager = context.getPackageManager();
            final ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            appName = (String)packageManager.getApplicationLabel(applicationInfo);
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        final String url = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
        shareIntent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.shareMessage, appName, url));
        context.startActivity(Intent.createChooser(shareIntent, context.getResources().getString(R.string.shareTitle)));
    }

    /**
     * Draws text centred in rc both ways and leaves the paint changed. Stroke width, size, colour
     * and left alignment are set on each call, but the typeface is only set when bold is true, so
     * a non-bold call keeps whatever typeface the paint already had.
     */
    public static void drawCenteredText(final Canvas canvas, final Paint paint, final String text, final int textSize, final boolean bold, final int color, final RectF rc) {
        paint.setStrokeWidth(3);
        paint.setTextSize(textSize);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        if(bold) {
            paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        }
        final Rect textBounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), textBounds);

        final Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // Baseline offset from rc.top that centres the font's top-to-bottom box, where fm.top is
        // negative. Example: height 100, top -40 and bottom 10 give (100 - 10 - 40) / 2 + 40 = 65,
        // so the box spans 25 to 75; the halving is integer division after the int cast.
        final int yBottom = (int)(rc.height() - fm.bottom + fm.top)/2 - fm.top;

        // Horizontal centring uses the measured ink width, halved with integer division. Example:
        // rc.left 0, rc.width 120 and a bounds width of 51 start the text at 60 - 25 = 35.
        canvas.drawText(text, rc.left + rc.width()/2f - textBounds.width()/2, rc.top + yBottom, paint);
    }

    /**
     * Each SDK check compares Build.VERSION.SDK_INT with the named version code, so it is true on
     * that release and every later one.
     */
    public static boolean isMarshmallowOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean isPieOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }

    public static boolean isAndroid10OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    /**
     * Android 11's package visibility does not filter the installed-package list here: the app
     * targets API 29 and declares QUERY_ALL_PACKAGES.
     */
    public static boolean canQueryInstalledPackages() {
        return true;
    }

    /**
     * From Oreo the running list comes from usage stats without pids, so no per-process memory is
     * read.
     */
    public static boolean shouldHideMemorySize() {
        return isOreoOrLater();
    }

    /**
     * Glide loads follow the view's activity.
     */
    public static boolean useApplicationContext() {
        return false;
    }

    /**
     * Null or empty names give false without asking the package manager. Otherwise the result is
     * true when getApplicationInfo finds the package, and any exception, including
     * NameNotFoundException, gives false.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        if(packageName == null || "".equals(packageName)) {
            return false;
        }
        final PackageManager pm = context.getPackageManager();
        try {
            pm.getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (final Exception e) {
            return false;
        }
    }

    /**
     * Queries the activities that handle the market URI and, when one belongs to
     * com.android.vending, starts that exact component; it stops at the first match. With no such
     * match it opens the web details page instead. Any exception, including one from that
     * fallback, shows the storeOpenFailed toast.
     */
    public static void openPlayStore(final Context context, final String packageName) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            final PackageManager pkManager = context.getPackageManager();
            final List<ResolveInfo> resInfo = pkManager.queryIntentActivities(intent, 0);
            boolean found = false;
            for(final ResolveInfo resolveInfo : resInfo) {
                final String packageStr = resolveInfo.activityInfo.applicationInfo.packageName;
                if(packageStr.equals("com.android.vending")) {
                    // Play Store.
                    final ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
                    // NEW_TASK is what lets a non-activity context start the store activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(componentName);
                    context.startActivity(intent);
                    found = true;
                    break;
                }
            }
            if(!found) {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        } catch(final Exception ex) {
            Toast.makeText(context, R.string.storeOpenFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens this app's own store page.
     */
    public static void rateApp(final Context context) {
        CommonUtilities.openPlayStore(context, context.getPackageName());
    }

    /**
     * Adds admob_id only when it is given. AppWallPrefs.setLastShown runs only after startActivity
     * returns, so a failed start records nothing, and its exception is swallowed.
     */
    public static void openAppWall(final Context context, final String admobId) {
        // Open wall screen
        try {
            final Intent intent = new Intent(context, AppWallActivity.class);
            if(admobId != null) {
                intent.putExtra("admob_id", admobId);
            }
            context.startActivity(intent);
            AppWallPrefs.setLastShown(context, System.currentTimeMillis());
        } catch(Exception ignore) {}
    }
}
