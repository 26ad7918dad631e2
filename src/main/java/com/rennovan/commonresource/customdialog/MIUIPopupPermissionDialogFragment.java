/*
 * Shows a permission prompt dialog whose body is an animated demo that loops until the dialog is
 * left. onCreateDialog takes the hosting activity as a DialogActionListener held through a
 * SoftReference, restores dialogId, builds a PermissionPopupView and wraps its view in a
 * CustomDialog with two buttons and a back-key handler. Each of those three exits reports dialogId
 * to the listener (onPositive for the confirm label, onNegative otherwise), then stops the view's
 * animators and drops the view. Inside the view, three animators start one another from their end
 * callbacks, and a delayed Runnable restarts the cycle.
 */
package com.rennovan.commonresource.customdialog;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.commonresource.R;

import java.lang.ref.SoftReference;

public class MIUIPopupPermissionDialogFragment extends DialogFragment
{

	/**
	 * Handed back with every listener callback so one listener can tell dialogs apart; it is the
	 * only value this class writes to and reads from the saved Bundle.
	 */
	protected int dialogId;

	/**
	 * Every use checks both the reference and get() for null, and a cleared reference is filled
	 * again from the activity on the next onCreateDialog.
	 */
	SoftReference<DialogActionListener> listenerRef;

	/**
	 * String resources for the two button labels; a value of -1 leaves that button out of the
	 * dialog.
	 */
	protected int positiveTextRes = R.string.confirm;
	protected int negativeTextRes = R.string.cancel;

	/**
	 * Created anew in each onCreateDialog and set to null once an exit path has stopped its
	 * animators, which is why those paths test it first.
	 */
	PermissionPopupView popupView;


	/**
	 * Reads back only dialogId, under the same key saveState writes; onCreateDialog calls it only
	 * with a non-null Bundle.
	 */
	void restoreState(Bundle savedInstanceState)
	{
		dialogId = savedInstanceState.getInt("dlg_id");

	}

	void saveState(Bundle outState)
	{
		outState.putInt("dlg_id", dialogId);

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{

		/**
		 * if the listener reference is not useable, and the context is an instance of
		 * DialogActionListener, obtain a new one
		 */
		if ((listenerRef == null || listenerRef.get() == null) && getActivity() instanceof DialogActionListener)
		{
			listenerRef = new SoftReference<DialogActionListener>((DialogActionListener) getActivity());
		}

		if (savedInstanceState != null)
		{
			/**
			 * restore saved state
			 */

			restoreState(savedInstanceState);
		}

		/**
		 * init a popupview object
		 */
		popupView = new PermissionPopupView(getContext());

		// The custom view is the popup's root, so the animation already started in its constructor
		// is what the dialog shows.
		CustomDialog.Builder dialogBuilder = new CustomDialog.Builder(getActivity());

		dialogBuilder.setCustomView(popupView.getRootView());
		
		dialogBuilder.setFocusedButton(2);

		/**
		 * add the positive button, if a listener is present, the listener's
		 * onPositive() method will be called
		 */
		if (positiveTextRes != -1)
		{
			// The confirm label goes on the builder's neutral slot and reports onPositive.
			dialogBuilder.setNeutralButton(positiveTextRes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (listenerRef != null && listenerRef.get() != null)
					{
						listenerRef.get().onPositive(dialogId);
					}

					// Stopping the animators keeps the looping chain from running on after the
					// dialog closes; nulling the field makes a later exit path skip this block.
					if (popupView != null)
					{
						popupView.cancelAnimators();
						popupView = null;
					}
				}
			});
		}

		/**
		 * add the negative button, if a listener is present, the listener's
		 * onNegative() method will be called
		 */
		if (negativeTextRes != -1)
		{
			// The cancel label goes on the builder's positive slot and reports onNegative, the
			// same callback the back key uses.
			dialogBuilder.setPositiveButton(negativeTextRes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					if (listenerRef != null && listenerRef.get() != null)
					{
						listenerRef.get().onNegative(dialogId);
					}

					if (popupView != null)
					{
						popupView.cancelAnimators();
						popupView = null;
					}
				}
			});
		}

		final Dialog dialog = dialogBuilder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface dlg, int keyCode, KeyEvent event)
			{
				if (keyCode == KeyEvent.KEYCODE_BACK)
				{
					if (listenerRef != null && listenerRef.get() != null)
					{
						listenerRef.get().onNegative(dialogId);
					}

					if (popupView != null)
					{
						popupView.cancelAnimators();
						popupView = null;
					}

					// Dismissed here because returning true for BACK keeps the dialog's default
					// back handling from running.
					dialog.dismiss();
				}
				// Only BACK is consumed; other keys reach the dialog, so focus can move and the
				// focused button can be pressed. Only BACK dismisses it and reports onNegative.
				return keyCode == KeyEvent.KEYCODE_BACK;
			}
		});
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * super stores the fragment's own state first; dialogId is added to the same Bundle that
	 * onCreateDialog receives after recreation.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState)
	{
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

	/**
	 * Builds the popup body and runs its demo: primaryList scrolls up one row, its badge pulses
	 * and option row 1 is highlighted, then secondaryList takes its place while its icon pulses
	 * and hint row 1 is highlighted, then after a pause both highlights clear and the cycle starts
	 * again.
	 */
	static class PermissionPopupView
	{
		/**
		 * primaryList holds the three option rows; secondaryList holds the two hint rows and stays
		 * hidden until the first badge pulse ends.
		 */
		RecyclerView primaryList;
		RecyclerView secondaryList;
		OptionListAdapter optionAdapter;
		HintListAdapter hintAdapter;

		/**
		 * Looked up only when their step starts, as they sit inside RecyclerView rows; each lookup
		 * returns the first matching view under rootView or null, which the update listeners check
		 * for.
		 */
		View badgeView;
		View iconView;

		/**
		 * Its end starts pulseAnimator.
		 */
		ValueAnimator scrollAnimator;
		/**
		 * Pulses the badge after scrollAnimator ends; when it ends, primaryList is swapped for secondaryList
		 */
		ValueAnimator pulseAnimator;
		/**
		 * Pulses the hint icon after pulseAnimator ends; its end clears both highlights and
		 * schedules showHintRunnable.
		 */
		ValueAnimator arrowAnimator;
		
		
		

		/**
		 * Starts the next cycle and swaps the lists back so primaryList shows; arrowAnimator's end
		 * posts it with a 1000 ms delay and cancelAnimators removes it.
		 */
		Runnable showHintRunnable = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					scrollAnimator.start();
					secondaryList.setVisibility(View.GONE);
					primaryList.setVisibility(View.VISIBLE);

				}
				catch (Exception e)
				{
				}
			}
		};

		private View rootView;

		public PermissionPopupView(Context context)
		{
			// With a null parent the root's own layout_ attributes are not turned into layout
			// params.
			rootView = LayoutInflater.from(context).inflate(R.layout.permission_popup, null);
			TextView headText = rootView.findViewById(R.id.who_popup_head_text);
			String headTextString = null;
			// The head text formats the title into a second string; if either lookup or the
			// formatting throws, the bare title is shown instead.
			try
			{
				String titleStr = context.getResources().getString(R.string.who_drag_one_popup_title);
				headTextString = context.getResources().getString(R.string.who_drag_one_popup_head_text, titleStr);
			}
			catch (Exception e)
			{
				headTextString = context.getResources().getString(R.string.who_drag_one_popup_title);
			}
			headText.setText(headTextString);
			primaryList = rootView.findViewById(R.id.popup_items_recyclerview);
			secondaryList = rootView.findViewById(R.id.popup_bottom_visual_list);
			int arrowOffset = context.getResources().getDimensionPixelSize(R.dimen.popup_item_height);

			secondaryList.setVisibility(View.GONE);

			LinearLayoutManager primaryManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
			primaryList.setLayoutManager(primaryManager);
			optionAdapter = new OptionListAdapter(context);
			primaryList.setAdapter(optionAdapter);

			LinearLayoutManager secondaryManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
			secondaryList.setLayoutManager(secondaryManager);
			hintAdapter = new HintListAdapter(context);
			secondaryList.setAdapter(hintAdapter);
			// Both offsets come from the same item-height dimension, so one scroll step moves the
			// list by exactly one row: for a 48 px item the offset runs from 0 to -48 over 1300
			// ms.
			int bottomOffset = context.getResources().getDimensionPixelSize(R.dimen.popup_item_height);

			scrollAnimator = ValueAnimator.ofInt(0, -bottomOffset);
			scrollAnimator.setDuration(1300);
			
			// Scale is stored in twentieths: 20, 10, 20 gives scale 1.0, 0.5, 1.0 over 800 ms, and
			// the frame with value 10 is the midpoint where a row gets highlighted.
			pulseAnimator = ValueAnimator.ofInt(20, 10, 20);
			pulseAnimator.setDuration(800);
			
			arrowAnimator = ValueAnimator.ofInt(0, -arrowOffset);
			arrowAnimator.setDuration(1300);
			
			// The icon pulse uses the same 20, 10, 20 shape and 800 ms duration as the badge
			// pulse.
			arrowAnimator = ValueAnimator.ofInt(20, 10, 20);
			arrowAnimator.setDuration(800);

			
			pulseAnimator.addListener(new ValueAnimator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{

				}

				@Override
				public void onAnimationEnd(Animator animator)
				{
					// INVISIBLE rather than GONE keeps primaryList's space in the layout while
					// secondaryList is shown.
					primaryList.setVisibility(View.INVISIBLE);
					secondaryList.setVisibility(View.VISIBLE);
					
					iconView = rootView.findViewById(R.id.view_popup_bottom_visual_list_icon);
					
					
					// This end callback runs once per cycle, so without clearing first each loop
					// would stack one more update listener.
					arrowAnimator.removeAllUpdateListeners();
					arrowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(ValueAnimator animator)
						{
							if (arrowAnimator == null)
							{
								return;
							}
							if (animator == null)
							{
								return;
							}
							int iconPulse = (int)animator.getAnimatedValue();

							if (iconView != null)
							{
								iconView.setScaleX(iconPulse/20f);
								iconView.setScaleY(iconPulse/20f);
							}
							
							// setSelectedPosition notifies only on a change away from -1, so
							// frames that repeat the value 10 within one pulse redraw nothing
							// more.
							if (iconPulse == 10)
							{
								hintAdapter.setSelectedPosition(1);
							}
							
							
							
						}
					});
					arrowAnimator.start();
				}

				@Override
				public void onAnimationCancel(Animator animator)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animator)
				{

				}
			});
			
			arrowAnimator.addListener(new ValueAnimator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{

				}

				@Override
				public void onAnimationEnd(Animator animator)
				{
					// Each call redraws its row only if a row was highlighted in this cycle; the
					// 1000 ms wait then holds the cleared state before the next cycle.
					optionAdapter.setSelectedPosition(-1);
					hintAdapter.setSelectedPosition(-1);
					
					secondaryList.postDelayed(showHintRunnable, 1000);
				}

				@Override
				public void onAnimationCancel(Animator animator)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animator)
				{

				}
			});
			scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
			{
				@Override
				public void onAnimationUpdate(ValueAnimator animator)
				{
					// Each frame moves row 0 by the current animated offset.
					scrollPrimaryList(animator);

				}
			});
			scrollAnimator.addListener(new ValueAnimator.AnimatorListener()
			{
				@Override
				public void onAnimationStart(Animator animator)
				{

				}

				@Override
				public void onAnimationEnd(Animator animator)
				{

					badgeView = rootView.findViewById(R.id.view_popup_option_above_true_badge);
					// The previous cycle's listener goes first, so each frame runs one.
					pulseAnimator.removeAllUpdateListeners();
					pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
					{
						@Override
						public void onAnimationUpdate(ValueAnimator animator)
						{
							if (arrowAnimator == null)
							{
								return;
							}
							if (animator == null)
							{
								return;
							}
							int badgePulse = (int)animator.getAnimatedValue();
							
							if (badgeView != null)
							{
								badgeView.setScaleX(badgePulse/20f);
								badgeView.setScaleY(badgePulse/20f);
							}
							
							// Same midpoint rule as the icon pulse, here for option row 1.
							if (badgePulse == 10)
							{
								optionAdapter.setSelectedPosition(1);
							}
						}
					});
					pulseAnimator.start();
				}

				@Override
				public void onAnimationCancel(Animator animator)
				{

				}

				@Override
				public void onAnimationRepeat(Animator animator)
				{

				}
					
			});
			// The chain starts as soon as the view is built, before the dialog is created around
			// it.
			scrollAnimator.start();
		}

		/**
		 * scrollToPositionWithOffset(0, d) places row 0 d pixels from the list's start edge, so
		 * the negative values from scrollAnimator slide the list up and 0 restores the rest
		 * position.
		 */
		private void scrollPrimaryList(ValueAnimator animator)
		{
			int scrollDistance = (Integer)animator.getAnimatedValue();
			LinearLayoutManager layoutManager = (LinearLayoutManager)primaryList.getLayoutManager();
			layoutManager.scrollToPositionWithOffset(0, scrollDistance);
		}

		public View getRootView()
		{
			return rootView;
		}

		public void cancelAnimators()
		{
			// Only running animators are stopped. Listeners are removed before cancel() because
			// cancel() also fires onAnimationEnd, which would otherwise start the next step of the
			// chain. A restart pending in the pause between cycles is removed too.
			secondaryList.removeCallbacks(showHintRunnable);
			if (scrollAnimator != null && scrollAnimator.isRunning())
			{
				scrollAnimator.removeAllUpdateListeners();
				scrollAnimator.removeAllListeners();
				scrollAnimator.cancel();
				scrollAnimator = null;
			}

			if (arrowAnimator != null && arrowAnimator.isRunning())
			{
				arrowAnimator.removeAllUpdateListeners();
				arrowAnimator.removeAllListeners();
				arrowAnimator.cancel();
				arrowAnimator = null;
			}

			if (pulseAnimator != null && pulseAnimator.isRunning())
			{
				pulseAnimator.removeAllListeners();
				pulseAnimator.removeAllUpdateListeners();
				pulseAnimator.cancel();
				pulseAnimator = null;
			}
		}

		/**
		 * Three rows with fixed strings, the same text in title and subtitle; only row 1 uses the
		 * selectable layout and can show as selected, the others use the gray layout.
		 */
		public class OptionListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		{
			int selectedPosition = -1;
			Context context;

			public OptionListAdapter(Context c)
			{
				context = c;
			}

			private void bindItemHolder(ItemHolder holder, int position)
			{
				holder.titleText.setText(context.getResources().getString(R.string.who_drag_one_popup_a_title));
				holder.subtitleText.setText(context.getResources().getString(R.string.who_drag_one_popup_a_title));
			}

			private void bindSelectableItemHolder(SelectableItemHolder holder, int position)
			{
				holder.titleText.setText(context.getResources().getString(R.string.who_drag_one_popup_title));
				holder.subtitleText.setText(context.getResources().getString(R.string.who_drag_one_popup_title));
				holder.itemView.setSelected(selectedPosition == position);
			}

			/**
			 * Notifies only on a move between -1 and a position: -1 to 1 redraws row 1 and 1 to -1
			 * redraws row 1 again, but a direct change from 1 to 2 notifies nothing, so neither
			 * row is redrawn.
			 */
			public void setSelectedPosition(int position)
			{
				int oldPosition = selectedPosition;
				selectedPosition = position;
				if (oldPosition == -1 && position != -1)
				{
					notifyItemChanged(position);
				}
				else if (position == -1 && oldPosition != -1)
				{
					notifyItemChanged(oldPosition);
				}
			}

			@Override
			public int getItemCount()
			{
				return 3;
			}

			@Override
			public long getItemId(int position)
			{
				return super.getItemId(position);
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
			{
				if (getItemViewType(position) == 0)
				{
					bindSelectableItemHolder((SelectableItemHolder)holder, position);
				}
				else
				{
					bindItemHolder((ItemHolder)holder, position);
				}
			}

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
			{
				if (viewType == 0)
				{
					View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_cursor_item, parent, false);
					return new SelectableItemHolder(rootView);
				}
				else
				{
					View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_cursor_item_gray, parent, false);
					return new ItemHolder(rootView);
				}
			}

			/**
			 * Row 1 maps to type 0, rows 0 and 2 to type 1; onCreateViewHolder and
			 * onBindViewHolder rely on this mapping for their layouts and casts.
			 */
			@Override
			public int getItemViewType(int position)
			{
				if (position == 1)
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}

			class ItemHolder extends RecyclerView.ViewHolder
			{
				TextView titleText;
				TextView subtitleText;

				ItemHolder(View itemView)
				{
					super(itemView);
					titleText = itemView.findViewById(R.id.popup_item_text);
					subtitleText = itemView.findViewById(R.id.popup_item_minor_text);

				}


			}

			/**
			 * Its layout contains the badge id that the badge pulse step finds through rootView.
			 */
			class SelectableItemHolder extends RecyclerView.ViewHolder
			{
				TextView titleText;
				TextView subtitleText;

				SelectableItemHolder(View itemView)
				{
					super(itemView);

					titleText = itemView.findViewById(R.id.popup_item_text);
					subtitleText = itemView.findViewById(R.id.popup_item_minor_text);
					ImageView badgeView = itemView.findViewById(R.id.view_popup_option_above_true_badge);

				}
			}
		}

		/**
		 * Two rows: row 1 is the selectable move hint whose icon pulses, row 0 is a plain text
		 * hint.
		 */
		public class HintListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
		{
			int selectedPosition = -1;
			Context context;

			public HintListAdapter(Context c)
			{
				context = c;
			}

			private void bindHintHolder(TextHolder holder, int position)
			{
				holder.titleText.setText(context.getResources().getString(R.string.who_drag_one_popup_drip_hint));
			}

			private void bindSelectableHolder(SelectableHolder holder, int position)
			{
				holder.titleText.setText(context.getResources().getString(R.string.who_drag_one_popup_move_hint));
				holder.itemView.setSelected(selectedPosition == position);
			}

			/**
			 * Same notify rule as the option adapter: only changes to or from -1 redraw a row.
			 */
			public void setSelectedPosition(int position)
			{
				int oldPosition = selectedPosition;
				selectedPosition = position;
				if (oldPosition == -1 && position != -1)
				{
					notifyItemChanged(position);
				}
				else if (position == -1 && oldPosition != -1)
				{
					notifyItemChanged(oldPosition);
				}
			}

			@Override
			public int getItemCount()
			{
				return 2;
			}

			@Override
			public long getItemId(int position)
			{
				return super.getItemId(position);
			}

			@Override
			public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position)
			{
				if (getItemViewType(position) == 0)
				{
					bindSelectableHolder((SelectableHolder)holder, position);
				}
				else
				{
					bindHintHolder((TextHolder)holder, position);
				}
			}

			@NonNull
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
			{
				if (viewType == 0)
				{
					View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_cursor_bottom_item, parent, false);
					return new SelectableHolder(rootView);
				}
				else
				{
					View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_cursor_bottom_item_text, parent, false);
					return new TextHolder(rootView);
				}
			}

			/**
			 * Same mapping as the option adapter: only row 1 is type 0, which the bind casts
			 * depend on.
			 */
			@Override
			public int getItemViewType(int position)
			{
				if (position == 1)
				{
					return 0;
				}
				else
				{
					return 1;
				}
			}

			class TextHolder extends RecyclerView.ViewHolder
			{
				TextView titleText;

				TextHolder(View itemView)
				{
					super(itemView);
					titleText = itemView.findViewById(R.id.popup_hint_text);

				}
			}

			/**
			 * Its layout contains the icon id that the icon pulse step finds through rootView.
			 */
			class SelectableHolder extends RecyclerView.ViewHolder
			{
				TextView titleText;

				SelectableHolder(View itemView)
				{
					super(itemView);

					titleText = itemView.findViewById(R.id.popup_hint_text);
					ImageView indicatorIcon = itemView.findViewById(R.id.view_popup_bottom_visual_list_icon);

				}
			}
		}

	}
}
