package com.zalnorio.browser;

/**
 * A page of the history or of the bookmarks; two items are the same page when their URLs are.
 */
public class WebPageItem {

    private String title;
    private String url;

    public WebPageItem(String title, String url) {
        this.title = title == null || title.length() == 0 ? url : title;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WebPageItem && url.equals(((WebPageItem) o).url);
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }
}
