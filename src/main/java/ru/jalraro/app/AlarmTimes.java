/*
 * Computes the next epoch-millisecond instant when an alarm at a given hour and minute, limited to
 * a weekday mask, should ring in a zone. It scans from today's date up to seven days ahead.
 */
package ru.jalraro.app;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

final class AlarmTimes {
    static long next(long now, ZoneId zone, int hour, int minute, int days) {
        if (hour < 0 || hour > 23 || minute < 0 || minute > 59 || days < 0 || days > 127)
            throw new IllegalArgumentException("Invalid alarm time");
        ZonedDateTime current = Instant.ofEpochMilli(now).atZone(zone);
        // Offsets 0 to 7 reach the same weekday next week, so a one-day mask whose time has passed
        // still resolves. Example: mask 1 (Monday), now Monday 08:00, alarm 07:00: offset 0 is in
        // the past, offset 7 returns next Monday.
        for (int offset = 0; offset <= 7; offset++) {
            LocalDate date = current.toLocalDate().plusDays(offset);
            // days is a weekday bitmask with Monday as bit 0; 0 means every day
            if (days != 0 && (days & 1 << date.getDayOfWeek().getValue() - 1) == 0) continue;
            ZonedDateTime value = date.atTime(hour, minute).atZone(zone);
            if (value.toInstant().toEpochMilli() > now) return value.toInstant().toEpochMilli();
            // In an autumn overlap, atZone picks the earlier offset. If that instant has passed,
            // the repeated hour's later instant may still lie ahead.
            ZonedDateTime later = value.withLaterOffsetAtOverlap();
            if (later.toInstant().toEpochMilli() > now) return later.toInstant().toEpochMilli();
        }
        throw new IllegalStateException("No next occurrence");
    }
}
