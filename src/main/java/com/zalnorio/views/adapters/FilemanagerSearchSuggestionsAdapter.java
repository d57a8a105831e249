/*
 * Rows show each file's name with each search word bold at its first case-insensitive match;
 * setPattern only stores the words, used from the next getView.
 */
package com.zalnorio.views.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalnorio.filemanager.FFile;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The files matching the file manager's search, the typed words in bold.
 */
public class FilemanagerSearchSuggestionsAdapter extends ArrayAdapter<FFile> {

    private String pattern = "";

    public FilemanagerSearchSuggestionsAdapter(Context context, ArrayList<FFile> files) {
        // A copy, since clear() and addAll() in setItems change the adapter's own list and would
        // otherwise empty the caller's.
        super(context, android.R.layout.simple_list_item_1, new ArrayList<FFile>(files));
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setItems(ArrayList<FFile> files) {
        // With notify off, clear() and addAll() redraw nothing; the caller must call
        // notifyDataSetChanged(), which also turns notifying back on.
        setNotifyOnChange(false);
        clear();
        addAll(files);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        TextView row = (TextView) super.getView(position, view, parent);
        row.setText(highlight(getItem(position).getName(), pattern));
        return row;
    }

    /** The text with each word of the pattern in bold. */
    static CharSequence highlight(String text, String pattern) {
        SpannableString span = new SpannableString(text);
        String lower = text.toLowerCase(Locale.ROOT);
        for (String word : pattern.toLowerCase(Locale.ROOT).split("\\s+")) {
            // Example: text "My Photo.jpg", pattern "pho JPG" bolds 3 to 6 and 9 to 12; a leading
            // space makes split give an empty word, skipped here.
            int at = word.length() == 0 ? -1 : lower.indexOf(word);
            if (at >= 0) {
                span.setSpan(new StyleSpan(Typeface.BOLD), at, at + word.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return span;
    }
}
