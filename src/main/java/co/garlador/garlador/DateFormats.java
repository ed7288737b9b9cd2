/*
 * Formats and parses the API's UTC timestamps; each instance owns its own SimpleDateFormat, so
 * getInstance callers never share one.
 */
package co.garlador.garlador;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * ISO-8601 dates in UTC with milliseconds, as the API writes them: 2026-12-16T10:00:00.000Z.
 */
final class DateFormats {
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH);

    private DateFormats() {
        // Without this the pattern's literal Z would be paired with the device's local time.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** A new instance each call, since SimpleDateFormat is not thread-safe. */
    static DateFormats getInstance() {
        return new DateFormats();
    }

    Date parse(String text, ParsePosition position) {
        // On text that does not match, this returns null and sets the position's error index.
        return format.parse(text, position);
    }

    String format(Date date) {
        return format.format(date);
    }
}
