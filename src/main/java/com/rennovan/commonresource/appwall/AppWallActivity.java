/*
 * Hosts the app wall screen: onCreate sets the layout, builds an AppWallAdapter with no header,
 * and attaches it to the RecyclerView with a vertical LinearLayoutManager and the list_divider
 * drawable between rows. onDestroy releases the adapter before calling the superclass.
 */
package com.rennovan.commonresource.appwall;

import android.app.Activity;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rennovan.commonresource.R.drawable;
import com.rennovan.commonresource.R.id;
import com.rennovan.commonresource.R.layout;

import com.rennovan.commonresource.commonutils.CommonUtilities;

public class AppWallActivity extends Activity {
    AppWallAdapter adapter;

    private void setupExtras() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(layout.activity_app_wall);
        // Passing null as the header means position 0 is already the first app row.
        adapter = new AppWallAdapter(this, null);

        RecyclerView recyclerView = findViewById(id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        CommonUtilities.addDivider(this, recyclerView, drawable.list_divider);

        getIntent().getStringExtra("admob_id");
        setupExtras();
    }


    @Override
    protected void onDestroy() {
        // release drops the adapter's Context and items; clearing the field afterwards leaves the
        // Activity with no reference to the adapter.
        adapter.release();
        adapter = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
