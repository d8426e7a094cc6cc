/*
 * Static helpers for the v2 REST layer. They turn ISO-8601 zoned date-time strings into Date or
 * Timestamp and back. They also filter and page plain string lists for the algorithm listing
 * endpoints, and check e-mail addresses against a single pattern. Each helper treats null input as
 * absent and returns null or a lenient result instead of throwing.
 */
package de.ei.eas2.rest.service.v2;

import de.ei.eas2.api.v2.certificate.FulltextSearchRequest;
import de.ei.eas2.api.v2.rest.Pageable;

import java.sql.Timestamp;
import java.time.ZonedDateTime;
import java.time.chrono.ChronoZonedDateTime;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class RestUtils {

    /**
     * Requires a local part, an "@", a domain containing at least one dot, and a final label of
     * two or more ASCII letters, so a domain without a dot or ending in a one-letter label fails.
     */
    private static final Pattern EMAIL_PATTERN =
            Pattern.compile("^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");

    @Nullable
    public static Date convertToDate(@Nullable final String dateTime) {
        // The string must carry an offset or zone, because ZonedDateTime.parse throws
        // DateTimeParseException on a bare local date-time; only null input yields null.
        return Optional.ofNullable(dateTime)
                .map(date -> ZonedDateTime.parse(date).toInstant())
                .map(Date::from)
                .orElse(null);
    }

    @Nullable
    public static Timestamp convertToTimestamp(@Nullable final String dateTime) {
        return Optional.ofNullable(dateTime)
                .map(ZonedDateTime::parse)
                .map(ChronoZonedDateTime::toInstant)
                .map(Timestamp::from)
                .orElse(null);
    }

    @Nullable
    public static String convertToString(@Nullable Timestamp timestamp) {
        if(timestamp == null){
            return null;
        }
        return timestamp.toInstant().toString();
    }

    @Nonnull
    public static List<String> filterAndPage(
            @Nonnull List<String> values,
            @Nullable FulltextSearchRequest searchRequest,
            @Nullable Pageable pageable) {
        // Without a Pageable the first page of ten items is returned; page 2 with size 10 skips 20
        // matches and returns at most the next 10.
        int page = pageable != null ? pageable.getPage() : 0;
        int size = pageable != null ? pageable.getSize() : 10;
        // Matching is a case-insensitive substring test, so "sha" matches "SHA256withRSA";
        // filtering runs before skip, so page offsets count matching entries only.
        String fulltext = searchRequest != null && searchRequest.getFulltext() != null
                ? searchRequest.getFulltext().toLowerCase()
                : null;
        return values.stream()
                .filter(alg -> fulltext == null || alg.toLowerCase().contains(fulltext))
                .skip((long) page * size)
                .limit(size)
                .toList();
    }

    /**
     * Empty means null or "", while whitespace-only text is sent to the pattern; an empty value is
     * rejected only when required is true.
     */
    public static boolean validateEmail(@Nullable final String email, boolean required) {
        if (required && (StringUtils.isEmpty(email))) {
            return false;
        } else if (StringUtils.isEmpty(email)) {
            return true;
        } else if (!EMAIL_PATTERN.matcher(email).matches()) {
            return false;
        }
        return true;
    }
}
