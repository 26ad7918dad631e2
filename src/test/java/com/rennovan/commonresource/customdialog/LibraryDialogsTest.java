/*
 * Shows each library dialog through DialogShower.showDialogSafely, presses its buttons and checks
 * what reaches the DialogActionListener or PermissionCallback. A shared calls list records every
 * callback as text, so the order of outcomes can be compared with a single list. The main looper
 * is idled after each show or press so fragment commits, dismissals and timed animations actually
 * run. Further tests cover a rotation that hands the dialog to a new host, a show skipped after
 * state is saved, and the popup demo's animators, which are inspected through reflection.
 */
package com.rennovan.commonresource.customdialog;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.*;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.*;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.SoftReference;
import java.time.Duration;
import java.util.*;
import java.util.function.*;

/** The library's dialogs, shown by DialogShower as a caller does, report their buttons to their listener. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDialogsTest
{
	/**
	 * Filled in call order by the listener below, with entries such as "positive 3". checkOutcomes
	 * clears it before each run.
	 */
	private final List<String> calls = new ArrayList<>();
	private final DialogActionListener listener = new DialogActionListener()
	{
		@Override public void onPositive(int id) { calls.add("positive " + id); }
		@Override public void onNegative(int id) { calls.add("negative " + id); }
	};
	private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

	/**
	 * showDialogSafely only schedules the fragment. The idle commits it, which is why the dialog
	 * is expected to be showing before it is returned.
	 */
	private Dialog show(DialogFragment fragment)
	{
		DialogShower.showDialogSafely(activity, fragment, "dlg");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fragment.getDialog().isShowing());
		return fragment.getDialog();
	}

	private static String text(Dialog dialog, int id)
	{
		return ((TextView)dialog.findViewById(id)).getText().toString();
	}

	/**
	 * 2.5 seconds of virtual time are enough for the demo to finish. By then the list is invisible
	 * and the hint is visible.
	 */
	private static void demoShown(Dialog dialog, int list, int hint)
	{
		// The list scrolls and the app's row pulses, then the hint takes the list's place.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(View.INVISIBLE, dialog.findViewById(list).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(hint).getVisibility());
	}

	/** Focuses a button and presses it with the select key, as a remote or keyboard does. */
	private static void pressByKey(Dialog dialog, int id)
	{
		// Focus must succeed first; otherwise the DPAD_CENTER down and up events would not reach
		// the button.
		assertTrue(dialog.findViewById(id).requestFocus());
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
	}

	/** A fresh dialog each time: its content, its ok button (neutral slot, by key), its cancel button (positive slot), then Back. */
	private void checkOutcomes(Supplier<DialogFragment> factory, int ok, int cancel, int id, Consumer<Dialog> content)
	{
		calls.clear();
		// Each step uses a new fragment from the factory, because every outcome dismisses the
		// dialog.
		for(int step = 0; step < 3; step++)
		{
			Dialog dialog = show(factory.get());
			content.accept(dialog);
			assertEquals(activity.getString(ok), text(dialog, R.id.alert_btn_neutral));
			assertEquals(activity.getString(cancel), text(dialog, R.id.alert_btn_positive));
			if(step == 0)
			{
				pressByKey(dialog, R.id.alert_btn_neutral);
			}
			else if(step == 1)
			{
				dialog.findViewById(R.id.alert_btn_positive).performClick();
			}
			else
			{
				dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			}
			// The idle lets the dismissal run before isShowing is checked.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		}
		// For id 3 the expected calls are "positive 3", "negative 3", "negative 3". The ok button
		// in the neutral slot reports positive, while both the cancel button in the positive slot
		// and Back report negative.
		assertEquals(Arrays.asList("positive " + id, "negative " + id, "negative " + id), calls);
	}

	@Test
	public void confirmationAndCustomDialogsShowTheirContentAndReport()
	{
		checkOutcomes(() -> ConfirmationDialogFragment.newInstance(3, listener, "Delete all?", R.string.ok, R.string.cancel)
				, R.string.ok, R.string.cancel, 3, dialog -> assertEquals("Delete all?", text(dialog, R.id.alert_dialog_tv)));
		checkOutcomes(() ->
		{
			TextView body = new TextView(activity);
			body.setText("body");
			return new CustomDialogFragment(4, listener, body, R.string.send, R.string.cancel);
		}, R.string.send, R.string.cancel, 4, dialog -> assertEquals("body"
				, ((TextView)((ViewGroup)dialog.findViewById(R.id.alert_custom_content)).getChildAt(0)).getText().toString()));
	}

	/**
	 * An activity that is its own listener. Each Host instance keeps its own list, so the test can
	 * tell which screen a call reached.
	 */
	public static class Host extends AppCompatActivity implements DialogActionListener
	{
		final List<String> calls = new ArrayList<>();
		@Override public void onPositive(int id) { calls.add("positive " + id); }
		@Override public void onNegative(int id) { calls.add("negative " + id); }
	}

	@Test
	public void neutralReportsItselfRotationReachesTheNewHostAndLateShowsAreSkipped()
	{
		int[] which = {0};
		// With the builder's neutral button, the click listener receives BUTTON_NEUTRAL as its
		// second argument.
		Dialog dialog = new CustomDialog.Builder(activity).setNeutralButton(R.string.ok, (d, w) -> which[0] = w).create();
		dialog.show();
		dialog.findViewById(R.id.alert_btn_neutral).performClick();
		assertEquals(DialogInterface.BUTTON_NEUTRAL, which[0]);

		// The dialog stays up while the screen rotates; its ok button then reports to the new screen.
		ActivityController<Host> controller = Robolectric.buildActivity(Host.class).setup();
		// The fragment has a null listener, so the positive call can only reach the Host activity
		// that holds it.
		DialogShower.showDialogSafely(controller.get(), ConfirmationDialogFragment.newInstance(5, null, "Sure?", R.string.ok, R.string.cancel), "dlg");
		shadowOf(Looper.getMainLooper()).idle();
		Host old = controller.get();
		// recreate() replaces the Host with a new instance, and the fragment manager restores the
		// "dlg" fragment into it.
		controller.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment)controller.get().getSupportFragmentManager().findFragmentByTag("dlg")).getDialog().findViewById(R.id.alert_btn_neutral).performClick();
		assertEquals(Arrays.asList("positive 5"), controller.get().calls);
		assertTrue(old.calls.isEmpty());

		// After the screen has saved its state, a new dialog is skipped.
		controller.pause().saveInstanceState(new Bundle()).stop();
		DialogShower.showDialogSafely(controller.get(), new DialogFragment(), "late");
		assertNull(controller.get().getSupportFragmentManager().findFragmentByTag("late"));
	}

	/**
	 * Reads ValueAnimator's private update-listener list. A count above 1 means each demo cycle
	 * added another listener.
	 */
	private static int updateListeners(ValueAnimator animator)
	{
		return ReflectionHelpers.<List<?>>getField(animator, "mUpdateListeners").size();
	}

	@Test
	public void popupDemoKeepsOneListenerEachAndStopsWithTheDialog()
	{
		MIUIPopupPermissionDialogFragment popup = new MIUIPopupPermissionDialogFragment();
		Dialog dialog = show(popup);
		MIUIPopupPermissionDialogFragment.PermissionPopupView view = popup.popupView;
		// Cycles of scroll, pulse and second pulse, each followed by a one-second pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(11000));
		// At 11 seconds the demo sits in one of its one-second pauses, so none of the three
		// animators is running.
		assertFalse(view.scrollAnimator.isRunning() || view.pulseAnimator.isRunning() || view.arrowAnimator.isRunning());
		assertEquals(1, updateListeners(view.pulseAnimator));
		assertEquals(1, updateListeners(view.arrowAnimator));
		// Cancelled in the pause, the demo does not start again.
		dialog.findViewById(R.id.alert_btn_positive).performClick();
		boolean[] restarted = {false};
		// This listener is added after the dismissal, so it notices any restart of the scroll
		// during the next two seconds.
		view.scrollAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override public void onAnimationStart(Animator animation) { restarted[0] = true; }
		});
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertFalse(restarted[0]);
	}

	@Test
	public void permissionDialogsShowTheirTextsAndReport()
	{
		checkOutcomes(() ->
		{
			// The fields are set directly instead of through a factory. The listener goes in
			// through listenerRef as a SoftReference, while this test still keeps a strong
			// reference in its own field.
			SimplePermissionDialogFragment fragment = new SimplePermissionDialogFragment();
			fragment.dialogId = 6;
			fragment.message = "Allow usage access";
			fragment.appName = "Cleaner";
			fragment.listenerRef = new SoftReference<>(listener);
			return fragment;
		}, R.string.allow, R.string.deny, 6, dialog ->
		{
			assertEquals("Allow usage access", text(dialog, R.id.txt_message));
			assertEquals("Cleaner", text(dialog, R.id.title));
		});

		checkOutcomes(() ->
		{
			MIUIPopupPermissionDialogFragment fragment = new MIUIPopupPermissionDialogFragment();
			fragment.dialogId = 7;
			fragment.listenerRef = new SoftReference<>(listener);
			return fragment;
		}, R.string.confirm, R.string.cancel, 7, dialog ->
		{
			// The head text is the template formatted with the popup title string.
			assertEquals(activity.getString(R.string.who_drag_one_popup_head_text, activity.getString(R.string.who_drag_one_popup_title))
					, text(dialog, R.id.who_popup_head_text));
			demoShown(dialog, R.id.popup_items_recyclerview, R.id.popup_bottom_visual_list);
		});

		checkOutcomes(() -> NeedToScrollPermissionDialogFragment.newInstance(8, "Turn on usage access", "Cleaner"
				, R.mipmap.ic_list_item, listener), R.string.settings, R.string.cancel, 8, dialog ->
		{
			assertEquals("Turn on usage access", text(dialog, R.id.tv_message));
			assertEquals("Cleaner", text(dialog, R.id.title));
			demoShown(dialog, R.id.scroll_list, R.id.hint_label);
		});
	}

	@Test
	public void dontShowNextTimeReportsTheToggle()
	{
		// One run ticks the box and then presses the neutral button; the other leaves the box as
		// it is and presses the positive button.
		for(int button : new int[]{R.id.alert_btn_neutral, R.id.alert_btn_positive})
		{
			DontShowNextTimeDialogFragment fragment = new DontShowNextTimeDialogFragment();
			fragment.dialogId = 9;
			fragment.message = "Clean now?";
			fragment.listener = new PermissionCallback()
			{
				@Override public void onPermissionAllowed(int id, boolean dontShow) { calls.add("allowed " + id + " " + dontShow); }
				@Override public void onPermissionRejected(int id, boolean dontShow) { calls.add("rejected " + id + " " + dontShow); }
			};
			Dialog dialog = show(fragment);
			assertEquals("Clean now?", text(dialog, R.id.message));
			ImageView box = dialog.findViewById(R.id.checkbox);
			// getCreatedFromResId tells which drawable resource the checkbox image came from. A
			// new dialog starts unchecked.
			assertEquals(R.drawable.unchecked, shadowOf(box.getDrawable()).getCreatedFromResId());
			if(button == R.id.alert_btn_neutral)
			{
				box.performClick();
				assertEquals(R.drawable.checked, shadowOf(box.getDrawable()).getCreatedFromResId());
			}
			pressByKey(dialog, button);
			assertFalse(dialog.isShowing());
		}
		// The neutral button after a tick reports "allowed 9 true". The positive button with the
		// box untouched reports "rejected 9 false".
		assertEquals(Arrays.asList("allowed 9 true", "rejected 9 false"), calls);
	}
}
