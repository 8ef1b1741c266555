/*
 * Checks that StringUtils.splitQuery keeps keys in their order and percent-decodes values, and
 * that an empty value or a key without "=" maps to "".
 */
package com.belratro.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

public class StringUtilsTest {

    @Test
    public void splitQueryDecodesEachPairInItsOrder() throws Exception {
        Map<String, String> query = StringUtils.splitQuery(
                "category=@category_id&order_on_field=like&trending=&size=4&keyword=big%20cat&flag");

        assertEquals(Arrays.asList("category", "order_on_field", "trending", "size", "keyword", "flag"),
                new ArrayList<String>(query.keySet()));
        assertEquals("@category_id", query.get("category"));
        assertEquals("", query.get("trending"));
        assertEquals("big cat", query.get("keyword"));
        assertEquals("", query.get("flag"));
    }
}
