/*
 * Drives the app wall, the CommonUtilities helpers and CircleScanView from a plain host activity,
 * the way a caller would. Installs made through the shadow package manager decide which apps the
 * wall lists and whether it falls back to the exit dialog. The tests then read back the intents
 * each helper started, the dialogs it showed and the toasts it raised. For the custom view,
 * Robolectric's canvas shadow and reflection expose what was drawn and which animator is running.
 */
package com.rennovan.commonresource.appwall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.*;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.commonresource.R;
import com.rennovan.commonresource.commonutils.CommonUtilities;
import com.rennovan.commonresource.widget.CircleScanView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;

/** The app wall, CommonUtilities and CircleScanView as a caller of the library uses them. */
@RunWith(RobolectricTestRunner.class)
public class AppWallAndUtilitiesTest
{
	/**
	 * JUnit builds a new instance for each test, so every test gets its own resumed activity and
	 * starts with a clean package manager.
	 */
	private final AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

	/**
	 * Only packageName is set, which is enough for isPackageInstalled and for the wall's filtering
	 * to treat the package as present.
	 */
	private void install(String packageName)
	{
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		shadowOf(host.getPackageManager()).installPackage(info);
	}

	private static String text(View parent, int id)
	{
		return ((TextView)parent.findViewById(id)).getText().toString();
	}

	/**
	 * Idling after show() runs the posted window and layout work, so the dialog's views are
	 * measured and its RecyclerView rows exist before they are queried.
	 */
	private static Dialog shown(Dialog dialog)
	{
		dialog.show();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void appWallListsMissingAppsAndOpensTheirStorePage()
	{
		// This package is one of the wall's own entries, so installing it should drop its row from
		// the list.
		install("com.androidrocker.qrscanner");
		CommonUtilities.openAppWall(host, "ad-1");
		// openAppWall only starts an intent. The wall activity is then built from that recorded
		// intent, so the ad id travels exactly as it would on a device.
		Intent open = shadowOf(host).getNextStartedActivity();
		assertEquals("ad-1", open.getStringExtra("admob_id"));
		ActivityController<AppWallActivity> controller = Robolectric.buildActivity(AppWallActivity.class, open).setup();
		AppWallActivity wall = controller.get();
		RecyclerView list = wall.findViewById(R.id.recycler_view);
		// 13 apps, less this app itself and the installed one.
		assertEquals(11, list.getAdapter().getItemCount());
		assertEquals(1, list.getItemDecorationCount());
		// Only the rows laid out as children are checked here, not every one of the 11 adapter
		// items.
		for(int i = 0; i < list.getChildCount(); i++)
		{
			View row = list.getChildAt(i);
			assertNotNull(((ImageView)row.findViewById(R.id.app_icon)).getDrawable());
			assertFalse(text(row, R.id.app_summary).isEmpty());
			assertNotEquals(wall.getString(R.string.qr_scanner_title), text(row, R.id.app_title));
		}
		// No store app resolves yet, so clicking the first row falls back to the web page for that
		// row's package.
		String first = wall.adapter.getPackageAt(0);
		list.getChildAt(0).performClick();
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=" + first), shadowOf(wall).getNextStartedActivity().getData());

		// With a store app, the market intent goes to it.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + first));
		// Once a resolve entry exists for the market intent, the same click launches that
		// package's activity with the market URI.
		shadowOf(wall.getPackageManager()).addResolveInfoForIntent(market, ShadowResolveInfo.newResolveInfo("Store", "com.android.vending", "Store"));
		list.getChildAt(0).performClick();
		Intent started = shadowOf(wall).getNextStartedActivity();
		assertEquals(market.getData(), started.getData());
		assertEquals("com.android.vending", started.getComponent().getPackageName());

		// Nothing can open the page: its message.
		shadowOf(wall.getApplication()).checkActivities(true);
		CommonUtilities.rateApp(wall);
		assertEquals(wall.getString(R.string.storeOpenFailed), ShadowToast.getTextOfLatestToast());
		controller.destroy();
	}

	/**
	 * The qualifiers give a phone-size screen, 411 by 800 dp, for the button-position check below.
	 */
	@Test
	@Config(qualifiers = "w411dp-h800dp")
	public void appWallDialogHasHeaderAndListOrIsThePlainExitDialog()
	{
		Dialog dialog = shown(CommonUtilities.showAppWallDialog(host, "ad-2", R.string.moreApps));
		RecyclerView list = dialog.findViewById(R.id.appList);
		// There are 13 rows: the header at position 0, plus the 12 apps left once this app itself
		// is excluded, since nothing else is installed in this test.
		assertEquals(13, list.getAdapter().getItemCount());
		assertEquals(host.getString(R.string.moreApps), text(list.getChildAt(0), R.id.header_text));
		assertNotNull(list.getChildAt(1).findViewById(R.id.app_title));
		// Both buttons lie inside the window on a phone-size screen.
		for(int id : new int[]{R.id.alert_btn_positive, R.id.alert_btn_neutral})
		{
			View button = dialog.findViewById(id);
			int[] at = new int[2];
			button.getLocationInWindow(at);
			// A button's bottom edge, which is its y position in the window plus its height, must
			// not pass the decor view's height. Otherwise the long list has pushed it off the
			// window.
			assertTrue(button.getHeight() > 0 && at[1] + button.getHeight() <= dialog.getWindow().getDecorView().getHeight());
		}
		dialog.findViewById(R.id.alert_btn_neutral).performClick();
		assertEquals("ad-2", shadowOf(host).getNextStartedActivity().getStringExtra("admob_id"));
		// Passing a null ad id and -1 as the title still builds a dialog, and its positive button
		// finishes the host.
		shown(CommonUtilities.showAppWallDialog(host, null, -1)).findViewById(R.id.alert_btn_positive).performClick();
		assertTrue(host.isFinishing());

		// Installing every package the adapter lists leaves the wall nothing to show. The dialog
		// then becomes the plain exit dialog.
		for(Pair<String, Pair<String, String>> app : new AppWallAdapter(host, null).items)
		{
			install(app.first);
		}
		dialog = shown(CommonUtilities.showAppWallDialog(host, "ad-3", R.string.moreApps));
		assertEquals(host.getString(R.string.exitMessage), text(dialog.getWindow().getDecorView(), R.id.alert_dialog_tv));
		dialog.findViewById(R.id.alert_btn_neutral).performClick();
		Intent wall = shadowOf(host).getNextStartedActivity();
		assertEquals(AppWallActivity.class.getName(), wall.getComponent().getClassName());
		// From the exit-dialog form, the neutral button still opens AppWallActivity, but the
		// intent carries no admob_id even though "ad-3" was passed.
		assertFalse(wall.hasExtra("admob_id"));
	}

	@Test
	public void shareRateAboutAndFeedbackDoWhatTheySay() throws Exception
	{
		// The app label feeds both the share message and the feedback mail's subject.
		String label = host.getPackageManager().getApplicationLabel(host.getApplicationInfo()).toString();
		String page = "https://play.google.com/store/apps/details?id=" + host.getPackageName();
		CommonUtilities.shareApp(host);
		Intent chooser = shadowOf(host).getNextStartedActivity();
		assertEquals(host.getString(R.string.shareTitle), chooser.getStringExtra(Intent.EXTRA_TITLE));
		// shareApp wraps an ACTION_SEND intent in a chooser. The chooser carries the title, and
		// the wrapped intent sits in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(host.getString(R.string.shareMessage, label, page), share.getStringExtra(Intent.EXTRA_TEXT));
		CommonUtilities.rateApp(host);
		// With no store app registered, rateApp opens the same web page that the share text links
		// to.
		assertEquals(Uri.parse(page), shadowOf(host).getNextStartedActivity().getData());

		install("com.enlightment.screenshot");
		assertTrue(CommonUtilities.isPackageInstalled(host, "com.enlightment.screenshot"));
		assertFalse(CommonUtilities.isPackageInstalled(host, "com.enlightment.appslocker"));

		CommonUtilities.showAboutDialog(host, R.string.app_name, "help@example.com");
		// showAboutDialog commits a DialogFragment tagged "about_dialog". Idling runs that commit
		// so getDialog() is not null.
		shadowOf(Looper.getMainLooper()).idle();
		View about = ((DialogFragment)host.getSupportFragmentManager().findFragmentByTag("about_dialog")).getDialog().getWindow().getDecorView();
		// The about text is the app name, the version string "1.0" and the contact address,
		// formatted into aboutMessage.
		assertEquals(host.getString(R.string.aboutMessage, host.getString(R.string.app_name), "1.0", "help@example.com")
				, text(about, R.id.alert_dialog_tv));

		CommonUtilities.showFeedbackDialog(host, "help@example.com");
		shadowOf(Looper.getMainLooper()).idle();
		View feedback = ((DialogFragment)host.getSupportFragmentManager().findFragmentByTag("feedback_dialog")).getDialog().getWindow().getDecorView();
		assertEquals(host.getString(R.string.feedbackMessage), text(feedback, R.id.alert_dialog_tv));
		// The feedback dialog's neutral button starts a mailto intent to the given address, with
		// the app label as the subject.
		feedback.findViewById(R.id.alert_btn_neutral).performClick();
		Intent mail = shadowOf(host).getNextStartedActivity();
		assertEquals(Uri.parse("mailto:help@example.com"), mail.getData());
		assertEquals(label, mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void circleScanViewDrawsWithItsStyleableColours() throws Exception
	{
		// The three styleable colours are given as attributes, as a layout file would give them.
		CircleScanView view = new CircleScanView(host, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.strokeColor, "#ff00ff00").addAttribute(R.attr.scanColor, "#ff0000ff")
				.addAttribute(R.attr.gradientEndColor, "#ff112233").build());
		view.layout(0, 0, 300, 200);
		// Moved by its translation (as a slide does), it still draws around its own center.
		view.setTranslationX(40);
		Canvas canvas = new Canvas(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888));
		view.draw(canvas);
		ShadowCanvas drawn = shadowOf(canvas);
		// Four circles are drawn: the first in the scan colour and the last in the stroke colour,
		// centred on the view.
		assertEquals(4, drawn.getCirclePaintHistoryCount());
		assertEquals(0xff0000ff, drawn.getDrawnCircle(0).paint.getColor());
		assertEquals(0xff00ff00, drawn.getDrawnCircle(3).paint.getColor());
		assertEquals(150, drawn.getDrawnCircle(3).centerX, 0);
		// gradientColors and rotateAnimator are private, so reflection reads them. Index 1 of the
		// gradient array must hold the gradientEndColor attribute.
		Field gradient = CircleScanView.class.getDeclaredField("gradientColors");
		gradient.setAccessible(true);
		assertEquals(0xff112233, ((int[])gradient.get(view))[1]);
		Field rotate = CircleScanView.class.getDeclaredField("rotateAnimator");
		rotate.setAccessible(true);
		assertTrue(((android.animation.ValueAnimator)rotate.get(view)).isStarted());
	}
}
