/*
 * History and bookmarks screens are both built by showPages, which fills a two-line list with page
 * titles and URLs and opens a tapped URL in Home with a view intent, then closes the list screen.
 */
package com.zalnorio.views;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnorio.browser.Browser;
import com.zalnorio.browser.WebPageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The visited pages; a tap opens the page in the browser.
 */
public class HistoryActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPages(this, Browser.getHistory().getItems());
    }

    /** Lists the pages as they are now: later visits do not move the rows. */
    static void showPages(final Activity activity, List<? extends WebPageItem> items) {
        // The adapter, the row binding and the tap handler all index this one copy, so a position
        // always maps to the same page.
        final List<WebPageItem> pages = new ArrayList<WebPageItem>(items);
        ListView list = new ListView(activity);
        list.setAdapter(new ArrayAdapter<WebPageItem>(activity, android.R.layout.simple_list_item_2,
                android.R.id.text1, pages) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates or reuses the two-line row and puts the item's toString
                // text in text1; both texts are then overwritten with title and URL.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(pages.get(position).getTitle());
                ((TextView) row.findViewById(android.R.id.text2)).setText(pages.get(position).getUrl());
                return row;
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Home is named explicitly, so the URL goes to this app's browser rather than to
                // any viewer.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(pages.get(position).getUrl()),
                        activity, Home.class));
                activity.finish();
            }
        });
        activity.setContentView(list);
    }
}
