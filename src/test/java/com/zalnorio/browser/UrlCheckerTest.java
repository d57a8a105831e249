package com.zalnorio.browser;

import android.content.Context;

import com.zalnorio.utils.GTMUtils;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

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
        // A single word with no dot is searched rather than treated as a host.
        assertEquals("https://www.google.com/search?q=example", check("example"));
        context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit()
                .putInt("search_engine_name", 4).commit();
        assertEquals("https://yandex.com/search/?text=a+b", check("a b"));
    }

    @Test
    public void whenTagManagerListsMirmayTheIndexCountsItFirst() throws Exception {
        Field container = GTMUtils.class.getDeclaredField("container");
        container.setAccessible(true);
        container.set(null, new JSONObject("{\"Mirmay_SearchEngine_isActive\": true}"));
        try {
            assertEquals("http://search.mirmay.example/search?q=a", check("a"));
            context.getSharedPreferences("dm_preferences", Context.MODE_PRIVATE).edit()
                    .putInt("search_engine_name", 1).commit();
            assertEquals("https://www.google.com/search?q=a", check("a"));
        } finally {
            container.set(null, null);
        }
    }
}
