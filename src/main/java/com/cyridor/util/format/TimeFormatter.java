/*
 * Turns epoch milliseconds into a date string and a 24-hour time string, both shown in the zone
 * fixed at construction.
 */
package com.cyridor.util.format;

import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.TimeZone;

/**
 * Formats epoch milliseconds in a given time zone, e.g. 2024-03-05 and 14:07:09.
 */
public class TimeFormatter {

    final DateTimeFormatter dateFormat;
    final DateTimeFormatter timeOfDayFormat;

    public TimeFormatter(TimeZone timeZone) {
        // Both formatters get the zone because an Instant carries none, and formatting year or
        // hour fields from a zoneless Instant throws.
        dateFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(timeZone.toZoneId());
        timeOfDayFormat = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(timeZone.toZoneId());
    }

    public String formatDate(long millis) {
        return dateFormat.format(Instant.ofEpochMilli(millis));
    }

    public String formatTimeOfDay(long millis) {
        return timeOfDayFormat.format(Instant.ofEpochMilli(millis));
    }
}
