/*
 * Shows each suggestion as title over URL, both passed through
 * FilemanagerSearchSuggestionsAdapter.highlight with the current pattern. The caller swaps items
 * and pattern through the setters, which do not notify, so it must refresh the list itself.
 */
package com.zalnorio.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnorio.browser.WebPageItem;

import java.util.ArrayList;

/**
 * The history and bookmark pages matching what is typed in the URL bar, the typed words in bold.
 */
public class BrowserSearchSuggestionsAdapter extends BaseAdapter {

    private final Context context;
    private ArrayList<WebPageItem> items;
    /**
     * Starts empty so getView never passes null to highlight before setPattern is called.
     */
    private String pattern = "";

    public BrowserSearchSuggestionsAdapter(Context context, ArrayList<WebPageItem> items) {
        this.context = context;
        this.items = items;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setItems(ArrayList<WebPageItem> items) {
        this.items = items;
    }

    public ArrayList<WebPageItem> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public WebPageItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they do not stay with an item across a setItems call.
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Rows are inflated only when no recycled view is given; a recycled row gets both texts
        // overwritten.
        if (view == null) {
            view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(
                FilemanagerSearchSuggestionsAdapter.highlight(getItem(position).getTitle(), pattern));
        ((TextView) view.findViewById(android.R.id.text2)).setText(
                FilemanagerSearchSuggestionsAdapter.highlight(getItem(position).getUrl(), pattern));
        return view;
    }
}
