/*
 * Home screen with two animated wave gauges, a two-column grid of tools and a navigation drawer;
 * the left gauge shows used storage and the right one freed memory, each as a percentage. A click
 * on a gauge first checks usage access (Oreo and later), then the storage permission, and only
 * then opens junk clean or the task killer. onCreate sends MAIN_ENTER and onDestroy sends
 * MAIN_EXIT; the application uses these to cancel and re-arm its reminder alarm. The
 * awaitingUsageAccess flag links the usage-access dialog to the next onResume.
 */
package com.ralrobex.master.all;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralrobex.master.all.junkcleaner.CacheScanner;
import com.ralrobex.master.all.junkcleaner.JunkCleanActivity;
import com.ralrobex.master.all.taskkiller.MemoryUtils;
import com.ralrobex.master.all.taskkiller.TaskKillerActivity;
import com.ralrobex.master.all.utils.ImageUtils;
import com.ralrobex.master.all.utils.UsageStatsHelper;
import com.ralrobex.master.all.ypwaveview.YPWaveView;
import com.rennovan.commonresource.commonutils.CommonUtilities;
import com.rennovan.commonresource.customdialog.DialogActionListener;
import com.rennovan.commonresource.customdialog.DialogShower;
import com.rennovan.commonresource.customdialog.NeedToScrollPermissionDialogFragment;
import com.google.android.material.navigation.NavigationView;

import java.io.File;

import org.opencv.android.BaseLoaderCallback;
import org.opencv.android.LoaderCallbackInterface;

public class MainActivity extends AppCompatActivity implements DialogActionListener
		, View.OnClickListener, NavigationView.OnNavigationItemSelectedListener
{
	//////////////////////////////////////////////////////////////////////////////
	public MainActivity()
	{
		new BaseLoaderCallback(this)
		{
			@Override
			public void onManagerConnected(int status)
			{
				switch(status)
				{
					case LoaderCallbackInterface.SUCCESS:
						break;
					default:
						super.onManagerConnected(status);
						break;
				}
			}
		};
	}

	///////////////////////////////////////////////////////////////////////////
	private DrawerLayout drawerLayout;
	private NavigationView navigationView;
	TextView storageText;
	TextView memoryText;

	YPWaveView leftWaveView;
	YPWaveView rightWaveView;
	/**
	 * Set when the usage-access dialog is shown. The next onResume reads and clears it, so the
	 * resume after returning from settings checks access instead of animating the gauges.
	 * startJunkClean also clears it.
	 */
	private boolean awaitingUsageAccess = false;
	/**
	 * 刷新左右两边的信息
	 */
	private void updateStorageInfo()
	{
		MemoryUtils.recordBaselineMemory(this);
		long freedMemory = MemoryUtils.getFreedMemory(this);
		long totalMem = AppPrefs.getTotalMem(this);
		String memoryAvail = MainActivity.this.getResources()
				.getString(R.string.label_memory) + "\n("
				+ ImageUtils.formatSize(freedMemory) + "/" +
				ImageUtils.formatSize(totalMem) + ")";

		// The label name sits on the first line and "(freed/total)" for memory sits on the second;
		// the storage label below follows the same layout with "(used/total)".
		memoryText.setText(memoryAvail);

		File externalStorage = Environment.getExternalStorageDirectory();
		long freeSpace = externalStorage.getFreeSpace();
		long totalSpace = externalStorage.getTotalSpace();

		long usedSpace = totalSpace - freeSpace;
		// Clamped so the label never shows a negative used size.
		if(usedSpace < 0)
		{
			usedSpace = 0;
		}

		String storageAvail = MainActivity.this.getResources()
				.getString(R.string.label_storage)
				+ "\n("
				+ ImageUtils.formatSize(usedSpace)
				+ "/"
				+ ImageUtils.formatSize(totalSpace) + ")";

		storageText.setText(storageAvail);
	}
	private void animateWaves()
	{
		// When a junk-clean prompt is due, the left gauge uses the single wave_color_0 palette for
		// both waves; otherwise it uses its own two-tone palette. The right gauge does the same
		// for the boost prompt.
		if(AppPrefs.shouldPromptJunkClean(MainActivity.this))
		{
			leftWaveView.setFrontWaveColor(getResources().getColor(
					R.color.wave_color_0));
			leftWaveView.setBackWaveColor(getResources().getColor(
					R.color.wave_color_0));
			leftWaveView.setTextColor(getResources().getColor(
					R.color.wave_color_text_0));
		}
		else
		{
			leftWaveView.setFrontWaveColor(getResources().getColor(
					R.color.wave_color_01));
			leftWaveView.setBackWaveColor(getResources().getColor(
					R.color.wave_color_01_1));
			leftWaveView.setTextColor(getResources().getColor(
					R.color.wave_color_text_01));
		}

		if(AppPrefs.shouldPromptBoostCheck(MainActivity.this))
		{
			rightWaveView.setFrontWaveColor(getResources().getColor(
					R.color.wave_color_0));
			rightWaveView.setBackWaveColor(getResources().getColor(
					R.color.wave_color_0));
			rightWaveView.setTextColor(getResources().getColor(
					R.color.wave_color_text_0));
		}
		else
		{
			rightWaveView.setFrontWaveColor(getResources().getColor(
					R.color.wave_color_02));
			rightWaveView.setBackWaveColor(getResources().getColor(
					R.color.wave_color_02_1));
			rightWaveView.setTextColor(getResources().getColor(
					R.color.wave_color_text_02));
		}

		// Labels are refreshed before the animations start, so text and waves come from the same
		// moment.
		updateStorageInfo();

		// Animates from 0 up to the storage percentage over 1000 ms, and each frame pushes the
		// value into the left gauge through updateLeftWave.
		ValueAnimator leftAnimator = ValueAnimator.ofInt(0
				, computeStoragePercent());
		leftAnimator.setDuration(1000);
		leftAnimator.addUpdateListener((animation) -> updateLeftWave(animation));
		leftAnimator.start();

		// Multiplying by 100 before dividing keeps the integer percentage from truncating to 0.
		// For example, freed 1,500,000,000 of total 4,000,000,000 gives 150,000,000,000 /
		// 4,000,000,000 = 37.
		ValueAnimator rightAnimator = ValueAnimator.ofInt(0
				, (int)(MemoryUtils.getFreedMemory(MainActivity.this) * 100l / AppPrefs.getTotalMem(this)));
		rightAnimator.setDuration(1000);
		rightAnimator.addUpdateListener(animation -> updateRightWave(animation));
		rightAnimator.start();
	}

	/**
	 * Returns used storage as a truncated whole percentage, using the same clamped used-space rule
	 * as updateStorageInfo. For example, total 64,000,000,000 and free 16,000,000,000 give used
	 * 48,000,000,000, which is 75.
	 */
	private int computeStoragePercent()
	{
		File externalStorage = Environment.getExternalStorageDirectory();
		long freeSpace = externalStorage.getFreeSpace();
		long totalSpace = externalStorage.getTotalSpace();

		long usedSpace = totalSpace - freeSpace;
		if(usedSpace < 0)
		{
			usedSpace = 0;
		}

		// A zero total never reaches the division. With nothing used, the divisor becomes 100 and
		// the result is 0.
		if(totalSpace == 0)
		{
			if(usedSpace == 0)
			{
				totalSpace = 100;
			}
			else
			{
				totalSpace = usedSpace;
			}
		}
		return (int)(usedSpace * 100l / totalSpace);
	}

	@RequiresApi(api = Build.VERSION_CODES.M)
	private boolean isBatteryOptimizationIgnored()
	{
		PowerManager manager = (PowerManager)getSystemService(Context.POWER_SERVICE);

		// A missing PowerManager counts as not exempt, so the caller will ask for the exemption.
		return manager != null ? manager.isIgnoringBatteryOptimizations(getPackageName()) : false;
	}

	private void updateLeftWave(ValueAnimator animation)
	{
		int percent = (Integer)animation.getAnimatedValue();

		leftWaveView.setProgress(percent);
	}

	private void updateRightWave(ValueAnimator animation)
	{
		int percent = (Integer)animation.getAnimatedValue();

		rightWaveView.setProgress(percent);
	}

	/**
	 * Dismissing the usage-access dialog does nothing here, and awaitingUsageAccess stays set
	 * until the next onResume clears it.
	 */
	@Override
	public void onNegative(int requestCode)
	{

	}

	@Override
	public void onPositive(int requestCode)
	{
		// 3: request code of the usage access dialog
		if(3 == requestCode)
		{
			// If no activity handles the usage-access settings action, the error is swallowed and
			// the user stays on this screen.
			try
			{
				Intent intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
				startActivity(intent);
			}
			catch(Throwable e)
			{
			}
		}
	}

	/**
	 * Returns false after issuing the runtime request; the answer arrives in
	 * onRequestPermissionsResult with request code 0. Below Marshmallow the permission is not
	 * requested at run time, so this returns true.
	 */
	boolean checkStoragePermission()
	{
		if(CommonUtilities.isMarshmallowOrLater())
		{
			if(ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(MainActivity.this, new
						String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);

				return false;
			}
		}

		return true;
	}

	@Override
	public void onClick(View v)
	{
		// Usage access is checked before storage, and each check returns early. A click that
		// raises a dialog or permission prompt therefore opens no tool, and the user has to click
		// again.
		if(!checkUsageAccess())
		{
			return;
		}

		if(!checkStoragePermission())
		{
			return;
		}

		int id = v.getId();
		switch(id)
		{
			case R.id.left_wave:
			{
				startJunkClean();
			}
			break;
			case R.id.right_wave:
			{
				Intent intent = new Intent(this, TaskKillerActivity.class);
				startActivity(intent);
			}
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		Toolbar toolBar = findViewById(R.id.tool_bar);//获取toolBar实例
		setSupportActionBar(toolBar);//将此toolBar实例作为标题栏使用

		storageText = findViewById(R.id.label_storage);
		memoryText = findViewById(R.id.label_memory);

		drawerLayout = findViewById(R.id.drawer_layout);
		navigationView = findViewById(R.id.nav_view);

		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this
				, drawerLayout, toolBar, R.string.open, R.string.close);
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();
		navigationView.setNavigationItemSelectedListener(this);


		RecyclerView grid = findViewById(R.id.tool_view);

		ToolsAdapter toolsAdapter = new ToolsAdapter(this);

		// Two columns.
		grid.setLayoutManager(new GridLayoutManager(this, 2));
		grid.setAdapter(toolsAdapter);

		leftWaveView = findViewById(R.id.left_wave);
		rightWaveView = findViewById(R.id.right_wave);

		leftWaveView.setOnClickListener(this);
		rightWaveView.setOnClickListener(this);

		// Called here in onCreate, so it runs before the animateWaves call in the first onResume.
		MemoryUtils.recordTotalMemory(this);


		JobScheduler scheduler = (JobScheduler)getSystemService(Context.JOB_SCHEDULER_SERVICE);
		// Cancels every job this app has scheduled with JobScheduler.
		scheduler.cancelAll();

		Intent intent = getIntent();
		// The reminder notification built in PhoneCleanerApplication.showNotification sets
		// scan_now. Tapping it goes straight to junk clean, without the usage-access and storage
		// checks that a gauge click performs.
		if(intent.getBooleanExtra("scan_now", false))
		{
			startJunkClean();
		}

		// ActionReceiver turns this into cancelAlarm, which removes the pending reminder alarm and
		// any posted reminder notification.
		Intent broadcastIntent = new Intent("com.ralrobex.master.all.MAIN_ENTER");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// Stops the cache scan, saves the exit time, then sends MAIN_EXIT; ActionReceiver turns
		// that into rescheduleOnExit, which arms the alarm one interval from now.
		releaseJunkCleaner();

		AppPrefs.setLastEnterMainTime(MainActivity.this, System.currentTimeMillis());
		Intent intent = new Intent("com.ralrobex.master.all.MAIN_EXIT");
		LocalBroadcastManager localBroadcastManager
				= LocalBroadcastManager.getInstance(MainActivity.this);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(KeyEvent.KEYCODE_BACK == keyCode)
		{
			// Back closes an open drawer first and finishes the activity only when the drawer is
			// already closed. Either way the key is consumed.
			if(drawerLayout.isOpen())
			{
				drawerLayout.close();
			}
			else
			{
				finish();
			}

			return true;
		}

		return false;
	}

	@Override
	public boolean onNavigationItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		switch(id)
		{
			case R.id.nav_share:
			{
				CommonUtilities.shareApp(MainActivity.this);
			}
			break;

			case R.id.nav_about:
			{
				CommonUtilities.showAboutDialog(MainActivity.this, R.string.app_name
						, "feedback@app.example");
			}
			break;

			case R.id.nav_feedback:
			{
				CommonUtilities.showFeedbackDialog(this, "feedback@app.example");
			}
			break;

			case R.id.nav_policy:
			{
				try
				{
					String url = "https://policy.example/privacy-policy.html";
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

					startActivity(intent);
				}
				catch(ActivityNotFoundException e)
				{
					// Shown when no browser can open the policy page; the stack trace is also
					// printed.
					Toast.makeText(MainActivity.this, "No application can handle this request."
							+ " Please install a webbrowser", Toast.LENGTH_LONG).show();

					e.printStackTrace();
				}
			}
			break;
		}
		// The drawer closes after any item, including ids not handled above.
		drawerLayout.closeDrawer(GravityCompat.START);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if(id == R.id.action_settings)
		{
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions
			, int[] grantResults)
	{
		// Only request code 0, the storage request, continues. If it was denied or came back with
		// empty results, nothing more happens.
		if(0 != requestCode)
		{
			return;
		}
		else if(grantResults.length == 0
				|| grantResults[0] != PackageManager.PERMISSION_GRANTED)
		{
			return;
		}

		if(CommonUtilities.isMarshmallowOrLater())
		{

			// Once storage is granted, Marshmallow and later also ask to be exempt from battery
			// optimization, unless the app already is.
			if(!isBatteryOptimizationIgnored())
			{
				requestIgnoreBatteryOptimization();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// This is the resume after the usage-access dialog. If usage stats now come back
		// non-empty, the missing storage permission is requested. The flag is cleared either way,
		// and the gauges are not animated on this resume.
		if(awaitingUsageAccess)
		{
			if(!UsageStatsHelper.getUsageStats(MainActivity.this).isEmpty())
			{
				if(CommonUtilities.isMarshmallowOrLater())
				{
					if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
							!= PackageManager.PERMISSION_GRANTED)
					{
						ActivityCompat.requestPermissions(MainActivity.this, new
								String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
					}
				}
			}

			awaitingUsageAccess = false;
		}
		else
		{
			// On every ordinary resume the gauges and labels are refreshed.
			animateWaves();
		}
	}

	boolean checkUsageAccess()
	{
		//8.0才要求使用权限
		if(CommonUtilities.isOreoOrLater())
		{
			// An empty usage-stats list is taken to mean that access has not been granted.
			if(UsageStatsHelper.getUsageStats(MainActivity.this).isEmpty())
			{
				awaitingUsageAccess = true;
				showUsageAccessDialog();
				return false;
			}
		}

		return true;
	}

	public void requestIgnoreBatteryOptimization()
	{
		try
		{
			Intent intent = new Intent(
					Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);

			// The package: URI targets this app in the exemption prompt; any failure to start it
			// is only printed.
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * show the dialog prompt the user that ask permission to collect app usage access
	 */
	void showUsageAccessDialog()
	{
		String brandName = android.os.Build.MANUFACTURER;
		String cleaner = getResources().getString(R.string.app_name);
		String message = null;
		try
		{
			// A lowercase substring match on the manufacturer picks which step text fills the
			// third format argument; both branches share the other arguments.
			if(null != brandName && brandName.toLowerCase().indexOf("samsung") >= 0)
			{
				message = getResources().getString(R.string.need_to_scroll_permission_detail
						, getResources().getString(R.string.need_to_scroll_permission_1)
						, cleaner
						, getResources().getString(R.string.need_to_scroll_permission_4)
				);
			}
			else
			{
				message = getResources().getString(R.string.need_to_scroll_permission_detail
						, getResources().getString(R.string.need_to_scroll_permission_1)
						, cleaner
						, getResources().getString(R.string.need_to_scroll_permission_3)
				);
			}
		}
		catch(Exception e)
		{
			// If formatting throws, the detail string is used without arguments.
			message = getResources().getString(R.string.need_to_scroll_permission_detail);
		}

		// Request code 3 is the one onPositive checks, and this activity is the listener for the
		// dialog's buttons.
		NeedToScrollPermissionDialogFragment dialogFragment = NeedToScrollPermissionDialogFragment
				.newInstance(3
						, message
						, cleaner
						, R.mipmap.ic_launcher
						, MainActivity.this);

		DialogShower.showDialogSafely(MainActivity.this, dialogFragment, "usg_stat_dialog");
	}

	void startJunkClean()
	{
		// Clears the flag so that a pending usage-access wait does not suppress the next gauge
		// animation.
		awaitingUsageAccess = false;
		Intent intent = new Intent(MainActivity.this, JunkCleanActivity.class);
		startActivity(intent);
	}

	void releaseJunkCleaner()
	{
		// Called from onDestroy; stops the scan on the instance that CacheScanner.create returns.
		CacheScanner cacheScanner = CacheScanner.create(MainActivity.this);
		cacheScanner.stopScan();
	}
}
