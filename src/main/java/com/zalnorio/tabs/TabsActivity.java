/*
 * Shows the tabs held in TabsManager as a list and lets the user pick, close or add one. The
 * adapter reads TabsManager's list on every call, so the screen follows the list once
 * notifyDataSetChanged is called after a change. Picking a tab marks it current and returns it as
 * the result. Adding a tab, and replacing the last one when it is closed, go to a receiver through
 * the addNewTabReceiver broadcast, and each closed tab is announced through deleteTabItem.
 */
package com.zalnorio.tabs;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorio.R;

/**
 * The open tabs: a tap returns the chosen tab, the close button closes one, and the new tab
 * button opens one.
 */
public class TabsActivity extends Activity {

    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return TabsManager.getTabs().size();
        }

        @Override
        public Tab getItem(int position) {
            return TabsManager.getTabs().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The WebView id serves as the row id.
            return getItem(position).getWebViewId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.tabs_item, parent, false);
            }
            final Tab tab = getItem(position);
            ((TextView) view.findViewById(R.id.tab_title)).setText(tab.getTitle());
            ImageView preview = (ImageView) view.findViewById(R.id.tab_preview);
            if (tab.getPreviewImagePath() != null) {
                preview.setImageBitmap(BitmapFactory.decodeFile(tab.getPreviewImagePath()));
            } else {
                // Cleared so a recycled row does not keep another tab's preview.
                preview.setImageDrawable(null);
            }
            // Set on every bind because the row may be recycled; the listener captures this
            // position's tab.
            view.findViewById(R.id.tab_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeTab(tab);
                }
            });
            return view;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tabs_activity);
        ListView list = (ListView) findViewById(R.id.tabs_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Tab tab = (Tab) adapter.getItem(position);
                TabsManager.setCurrentTab(tab);
                // The tab travels in the result under the key "tab"; setCurrentTab has already
                // flagged it in the shared list.
                setResult(RESULT_OK, new Intent().putExtra("tab", tab));
                finish();
            }
        });
        findViewById(R.id.tab_new).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setPackage limits delivery to receivers in this app.
                sendBroadcast(new Intent("addNewTabReceiver").setPackage(getPackageName()));
                finish();
            }
        });
    }

    private void closeTab(Tab tab) {
        // Removed from the shared list first, so getCount already reflects the removal when the
        // adapter refreshes below.
        TabsManager.getTabs().remove(tab);
        TabsManager.deleteImageFromInternalStorage(this, tab.getPreviewImagePath());
        sendBroadcast(new Intent("deleteTabItem").setPackage(getPackageName()).putExtra("tab", tab));
        adapter.notifyDataSetChanged();
        // When the last tab is closed, a new one is requested in the same way as by the new tab
        // button, and the screen closes.
        if (TabsManager.getTabs().isEmpty()) {
            sendBroadcast(new Intent("addNewTabReceiver").setPackage(getPackageName()));
            finish();
        }
    }
}
