/*
 * Plain JUnit tests of InvertedIndex over two WebPageItems indexed by their title and url fields.
 * search returns one set of items per query word, ignores case and matches words by their start.
 * Results pile up across calls until reset().
 */
package com.zalnorio.utils;

import com.zalnorio.browser.WebPageItem;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;

public class InvertedIndexTest {

    private final WebPageItem cats = new WebPageItem("Funny Cats", "http://cats.example/");
    private final WebPageItem dogs = new WebPageItem("Dogs and cats", "http://dogs.example/");

    private InvertedIndex index() throws Exception {
        InvertedIndex index = new InvertedIndex();
        index.add(cats, new String[]{"title", "url"});
        index.add(dogs, new String[]{"title", "url"});
        return index;
    }

    @Test
    public void eachWordGetsTheSetOfItemsWithAWordStartingWithIt() throws Exception {
        // "CAT" starts "Cats" in both titles, while "dog" only starts "Dogs" in the second item,
        // so the sets are {cats, dogs} and {dogs}.
        List<Object> found = index().search("CAT dog");
        assertEquals(Arrays.asList(new HashSet<Object>(Arrays.asList(cats, dogs)),
                new HashSet<Object>(Arrays.asList(dogs))), found);
    }

    @Test
    public void aWordWithoutMatchGetsAnEmptySet() throws Exception {
        // "ats" is only the middle of a word, so it gets one empty set.
        assertEquals(Arrays.asList(new HashSet<Object>()), index().search("ats"));
    }

    @Test
    public void resultsAddUpUntilReset() throws Exception {
        InvertedIndex index = index();
        // After "funny" and then "dogs" the result holds two sets, one per word searched since the
        // last reset. After reset() it holds one.
        index.search("funny");
        assertEquals(2, index.search("dogs").size());
        index.reset();
        assertEquals(1, index.search("dogs").size());
    }

    @Test(expected = NoSuchFieldException.class)
    public void aMissingFieldIsRefused() throws Exception {
        // Field names are looked up by reflection, so a name WebPageItem lacks ends in
        // NoSuchFieldException.
        new InvertedIndex().add(cats, new String[]{"artist"});
    }
}
