/*
 * Formats one fixed instant with date functions registered for two time zones.
 */
package com.cyridor.util;

import static org.junit.Assert.*;

import java.util.TimeZone;

import org.junit.Test;

public class TokenReplacerDateTest {

    @Test
    public void dateFunctionsFormatInTheirZone() {
        TokenReplacer replacer = new TokenReplacer() {
            public String get(String token) {
                // Every token resolves to this same millisecond count.
                return "1709668800000"; // 2024-03-05T20:00:00Z
            }
        };
        replacer.registerFunction(new TokenReplacer.DateDefault(TimeZone.getTimeZone("UTC")));
        replacer.registerFunction(new TokenReplacer.DateTimeDefault(TimeZone.getTimeZone("Asia/Tokyo")));
        // 20:00 UTC plus Tokyo's nine hours rolls over to 05:00 on the next day, while the UTC
        // date stays the 5th.
        assertEquals("on 2024-03-05, at 2024-03-06 05:00:00",
                replacer.replaceAll("on [date.default(t)], at [datetime.default(t)]"));
    }
}
