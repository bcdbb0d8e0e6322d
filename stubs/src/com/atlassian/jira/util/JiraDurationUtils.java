// Stand-in for Jira's API (Jira cannot be had here): see README, "The Jira stand-in".
package com.atlassian.jira.util;

import com.atlassian.core.util.InvalidDurationException;
import com.atlassian.jira.bc.issue.worklog.TimeTrackingConfiguration;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JiraDurationUtils {

    private static final Pattern PART = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*([wdhm])");

    private final TimeTrackingConfiguration timeTrackingConfiguration;

    public JiraDurationUtils(TimeTrackingConfiguration timeTrackingConfiguration) {
        this.timeTrackingConfiguration = timeTrackingConfiguration;
    }

    /**
     * The locale is ignored here, and only the English unit letters w, d, h and m are read, unlike
     * Jira, which also accepts localized unit names.
     */
    public Long parseDuration(String durationString, Locale locale) throws InvalidDurationException {
        String text = durationString == null ? "" : durationString.trim().toLowerCase(Locale.ENGLISH);
        if (text.isEmpty()) {
            throw new InvalidDurationException("Empty duration");
        }
        // A bare number is always taken as minutes in this stub, whereas Jira reads the default
        // unit from the time tracking configuration.
        if (text.matches("\\d+")) {
            return Long.valueOf(Long.parseLong(text) * 60);
        }
        BigDecimal hoursPerDay = timeTrackingConfiguration.getHoursPerDay();
        BigDecimal daysPerWeek = timeTrackingConfiguration.getDaysPerWeek();
        BigDecimal seconds = BigDecimal.ZERO;
        Matcher matcher = PART.matcher(text);
        int end = 0;
        while (matcher.find()) {
            if (!text.substring(end, matcher.start()).trim().isEmpty()) {
                throw new InvalidDurationException("Invalid duration: " + durationString);
            }
            BigDecimal amount = new BigDecimal(matcher.group(1));
            BigDecimal unit;
            switch (matcher.group(2).charAt(0)) {
                case 'w':
                    unit = hoursPerDay.multiply(daysPerWeek).multiply(BigDecimal.valueOf(3600));
                    break;
                case 'd':
                    unit = hoursPerDay.multiply(BigDecimal.valueOf(3600));
                    break;
                case 'h':
                    unit = BigDecimal.valueOf(3600);
                    break;
                default:
                    unit = BigDecimal.valueOf(60);
                    break;
            }
            seconds = seconds.add(amount.multiply(unit));
            end = matcher.end();
        }
        if (end == 0 || !text.substring(end).trim().isEmpty()) {
            throw new InvalidDurationException("Invalid duration: " + durationString);
        }
        return Long.valueOf(seconds.longValue());
    }

    public interface DurationFormatter {

        String format(Long duration, Locale locale);

        String shortFormat(Long duration, Locale locale);
    }

    public static class PrettyDurationFormatter implements DurationFormatter {

        private final int hoursPerDay;
        private final int daysPerWeek;

        /**
         * The I18nHelper argument is ignored, so unit names come out in fixed English, unlike
         * Jira, which translates them.
         */
        public PrettyDurationFormatter(int hoursPerDay, int daysPerWeek, I18nHelper i18nHelper) {
            this.hoursPerDay = hoursPerDay;
            this.daysPerWeek = daysPerWeek;
        }

        @Override
        public String format(Long duration, Locale locale) {
            String[] names = {"week", "day", "hour", "minute", "second"};
            long[] amounts = split(duration.longValue());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < amounts.length; i++) {
                if (amounts[i] != 0) {
                    if (text.length() > 0) {
                        text.append(", ");
                    }
                    text.append(amounts[i]).append(' ').append(names[i]).append(amounts[i] == 1 ? "" : "s");
                }
            }
            return text.length() == 0 ? "0 minutes" : text.toString();
        }

        @Override
        public String shortFormat(Long duration, Locale locale) {
            char[] units = {'w', 'd', 'h', 'm', 's'};
            long[] amounts = split(duration.longValue());
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < amounts.length; i++) {
                if (amounts[i] != 0) {
                    if (text.length() > 0) {
                        text.append(' ');
                    }
                    text.append(amounts[i]).append(units[i]);
                }
            }
            return text.length() == 0 ? "0m" : text.toString();
        }

        private long[] split(long seconds) {
            long secondsPerDay = hoursPerDay * 3600L;
            long secondsPerWeek = secondsPerDay * daysPerWeek;
            long rest = seconds;
            long weeks = rest / secondsPerWeek;
            rest -= weeks * secondsPerWeek;
            long days = rest / secondsPerDay;
            rest -= days * secondsPerDay;
            long hours = rest / 3600;
            rest -= hours * 3600;
            long minutes = rest / 60;
            rest -= minutes * 60;
            return new long[] {weeks, days, hours, minutes, rest};
        }
    }
}
