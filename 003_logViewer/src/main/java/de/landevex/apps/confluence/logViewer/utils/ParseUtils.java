package de.landevex.apps.confluence.logViewer.utils;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parsing helpers that never throw: bad or missing input gives null (or false).
 */
public class ParseUtils {
	private static final Logger LOG = LoggerFactory.getLogger(ParseUtils.class);
	private static final DateTimeFormatter TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");

	/**
	 * "14:05:33" gives 14:05:33; null, blank or malformed text gives null.
	 */
	public static LocalTime safeParseLocalTime(String value) {
		return safeParseLocalTime(value, TIME_FORMATTER);
	}

	public static LocalTime safeParseLocalTime(String value, DateTimeFormatter formatter) {
		if (StringUtils.isBlank(value) || formatter == null) {
			return null;
		}
		try {
			return LocalTime.parse(value.trim(), formatter);
		} catch (Exception e) {
			LOG.debug("Cannot parse time '{}': {}", value, e.getMessage());
			return null;
		}
	}

	public static LocalDate safeParsLocalDate(String value, DateTimeFormatter formatter) {
		if (StringUtils.isBlank(value) || formatter == null) {
			return null;
		}
		try {
			return LocalDate.parse(value.trim(), formatter);
		} catch (Exception e) {
			LOG.debug("Cannot parse date '{}': {}", value, e.getMessage());
			return null;
		}
	}

	/**
	 * Only "true" (any case, surrounding blanks ignored) gives true.
	 */
	public static boolean safeParseBoolean(String value) {
		return value != null && Boolean.parseBoolean(value.trim());
	}
}
