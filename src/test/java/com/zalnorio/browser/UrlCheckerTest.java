package com.zalnorio.browser;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UrlCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private String check(String typed) {
        return new UrlChecker(context, typed).getValidOrSearchUrl();
    }

    @Test
    public void addressesKeepOrGetAScheme() {
        assertEquals("https://example.com/a?b=1", check("https://example.com/a?b=1"));
        assertEquals("http://www.example.org/path", check("  www.example.org/path "));
        assertEquals("about:blank", check("about:blank"));
    }

    @Test
    public void otherTextIsSearchedEncodedWithTheChosenEngineWhileTheListHasNoMirmay() {
        assertEquals("https://www.google.com/search?q=caf%C3%A9+au+lait", check("café au lait"));
        assertEquals("https://www.google.com/search?q=example", check("example"));
        context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit()
                .putInt("search_engine_name", 4).commit();
        assertEquals("https://yandex.com/search/?text=a+b", check("a b"));
    }
}
