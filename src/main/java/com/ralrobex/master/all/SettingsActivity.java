/*
 * Settings screen that lists four preferences along with their current values. Tapping a row opens
 * a dialog. Three seek-bar dialogs start from the stored threshold for big files, blurry images
 * and similar images. A single-choice list sets the reminder interval. refreshSummaries rereads
 * all four values from AppPrefs whenever a seek-bar dialog reports positive or negative, and
 * whenever a list choice is saved.
 */
package com.ralrobex.master.all;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ralrobex.master.all.seekbar.FloatSeekBarPanel;
import com.ralrobex.master.all.seekbar.IntSeekBarPanel;
import com.ralrobex.master.all.seekbar.RatioSeekBarPanel;
import com.rennovan.commonresource.customdialog.CustomDialogFragment;
import com.rennovan.commonresource.customdialog.DialogActionListener;
import com.rennovan.commonresource.customdialog.DialogShower;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener
		, DialogActionListener
{
	private void closeSettings()
	{
		SettingsActivity.this.finish();
	}

	private void onNavigationBack(View view)
	{
		closeSettings();
	}

	private void showBigFilesDialog()
	{
		// Request code 0 with this activity as the listener. Both image dialogs pass 1, but
		// onPositive and onNegative never look at the code, so each of them simply refreshes every
		// summary.
		CustomDialogFragment fragment = new CustomDialogFragment(0
				, this, IntSeekBarPanel.create(this, AppPrefs.getBigFilesThreshold(this)).getView()
				, R.string.ok_txt, -1);
		DialogShower.showDialogSafely(this, fragment, "big_files_threshold_dlg");
	}

	private void showBlurryImagesDialog()
	{
		CustomDialogFragment fragment = new CustomDialogFragment(1
				, this, FloatSeekBarPanel.create(this, AppPrefs.getBlurImagesThreshold(this)).getView()
				, R.string.ok_txt, -1);

		DialogShower.showDialogSafely(this, fragment, "blurry_images_threshold_dlg");
	}

	private void showCleanIntervalDialog()
	{
		// the last option (index 5) is "don't remind me"
		final String[] options = new String[6];
		// Indices 0..4 are labelled i + 1, matching the days PhoneCleanerApplication derives from
		// the option; for example, index 2 reads as 3.
		for(int i = 0; i < 5; ++i)
		{
			options[i] = getResources().getString(R.string.label_notification, (i + 1));
		}
		options[5] = getResources().getString(R.string.dont_remind_me);

		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		builder.setTitle(R.string.clean_interval_title);
		// The stored option preselects its row. A tap dismisses the dialog, saves the index and
		// refreshes the summaries at once, with no confirm button; Cancel leaves the stored value
		// unchanged.
		builder.setSingleChoiceItems(options
				, AppPrefs.getNotificationOptions(SettingsActivity.this)
				, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						AppPrefs.setNotificationOptions(SettingsActivity.this, which);
						refreshSummaries();
					}
				});

		builder.setNegativeButton(R.string.cancel_txt, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		AlertDialog theDialog = builder.create();

		theDialog.show();
	}

	private void showSimilarImagesDialog()
	{
		CustomDialogFragment fragment = new CustomDialogFragment(1
				, this, RatioSeekBarPanel.create(this, AppPrefs.getSimilarImagesThreshold(this)).getView()
				, R.string.ok_txt, -1);

		DialogShower.showDialogSafely(this, fragment, "similar_images_threshold_dlg");
	}

	private void refreshSummaries()
	{
		TextView summary = findViewById(R.id.summary_big_files_threshold);
		// The big-files threshold is shown as a whole number followed by MB; the two image
		// thresholds below use one decimal, so 12.34 becomes 12.3.
		summary.setText(AppPrefs.getBigFilesThreshold(this) + "MB");

		summary = findViewById(R.id.summary_blurry_images_threshold);
		summary.setText(String.format("%1$.1f", AppPrefs.getBlurImagesThreshold(this)));

		summary = findViewById(R.id.summary_similar_images_threshold);
		summary.setText(String.format("%1$.1f", AppPrefs.getSimilarImagesThreshold(this)));

		summary = findViewById(R.id.summary_clean_interval);
		int option = AppPrefs.getNotificationOptions(SettingsActivity.this);
		// 5: "don't remind me"
		if(5 == option)
		{
			summary.setText(R.string.dont_remind_me);
		}
		else
		{
			// For example, option 2 shows the label formatted with 3.
			summary.setText(getResources().getString(R.string.label_notification, option+1));
		}
	}

	@Override
	public void onNegative(int requestCode)
	{
		refreshSummaries();
	}

	@Override
	public void onPositive(int requestCode)
	{
		refreshSummaries();
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
			case R.id.setting_big_files_threshold:
			{
				showBigFilesDialog();
			}
			break;

			case R.id.setting_similar_images_threshold:
			{
				showSimilarImagesDialog();
			}
			break;

			case R.id.setting_blurry_images_threshold:
			{
				showBlurryImagesDialog();
			}
			break;

			case R.id.setting_clean_interval:
			{
				showCleanIntervalDialog();
			}
			break;

			default:
				break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings);

		Toolbar toolbar = findViewById(R.id.tool_bar);//获取toolBar实例
		// Both the toolbar's navigation icon and the back key finish the activity through
		// closeSettings.
		toolbar.setNavigationOnClickListener(view -> onNavigationBack(view));

		findViewById(R.id.setting_big_files_threshold).setOnClickListener(this);
		findViewById(R.id.setting_blurry_images_threshold).setOnClickListener(this);
		findViewById(R.id.setting_similar_images_threshold).setOnClickListener(this);
		findViewById(R.id.setting_clean_interval).setOnClickListener(this);

		// Summaries are filled once here and again after each change.
		refreshSummaries();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is consumed here; any other key returns false, reporting it as unhandled.
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			closeSettings();
			return true;
		}

		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

	}
}
