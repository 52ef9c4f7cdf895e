/*
 * Rewrites a format string so that each %<...%> block keeps only the text chosen for the day of
 * the next alarm. The three-argument resolve finds that day from the clock and system zone and
 * gets its labels. The four-argument resolve finds each block and passes its body to select, which
 * picks the text and fills in the labels.
 */
package uk.co.weltalin.p1rpp.secondsclock;

import android.content.Context;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Resolves %<...%> blocks in a format string according to the day on
 *  which the next alarm falls ('!' today, '+' tomorrow, '~' later,
 *  '|' no alarm). */
final class RelativeAlarmFormat {
	static final String PREFERENCE = "relativeAlarmDay";
	private static final Pattern BLOCK_START = Pattern.compile("%%|%<");
	/**
	 * Group 1 is null for the %% escape, which is how select tells the escape apart from a token.
	 */
	private static final Pattern TOKEN = Pattern.compile("%%|%([!+~|vV])");

	private RelativeAlarmFormat() {
	}

	/* The relative-day character for an alarm: '!' today, '+' tomorrow,
	   '~' after that, '|' no alarm. */
	static char day(Long alarmInstant, long now, ZoneId zone) {
		if (alarmInstant == null)
			return '|';
		LocalDate today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate();
		LocalDate alarmDate = Instant.ofEpochMilli(alarmInstant).atZone(zone).toLocalDate();
		if (alarmDate.equals(today))
			return '!';
		if (alarmDate.equals(today.plusDays(1)))
			return '+';
		return '~';
	}

	/* The display string for a relative-day character - nonempty only for
	   '!' and '+'. */
	static String label(Context context, char day, boolean short_name) {
		if (day == '!')
			return context.getString(short_name
					? R.string.alarm_today_short : R.string.alarm_today);
		if (day == '+')
			return context.getString(short_name
					? R.string.alarm_tomorrow_short : R.string.alarm_tomorrow);
		return "";
	}

	/* Resolves against the current time and zone, with the short label
	   for %v and the full label for %V. */
	static String resolve(Context context, String text, Long alarmInstant) {
		char day = day(alarmInstant, System.currentTimeMillis(), ZoneId.systemDefault());
		return resolve(text, day, label(context, day, true),
				label(context, day, false));
	}

	static String resolve(String text, char day, String today, String tomorrow) {
		if (text == null || !text.contains("%<"))
			return text;
		Matcher blocks = BLOCK_START.matcher(text);
		StringBuilder result = new StringBuilder();
		int blockFrom = 0;  // start of the next extent to copy verbatim
		int from = 0;
		// Matching %% and %< together means an escaped %%< is consumed as %% and never opens a
		// block.
		while (blocks.find(from)) {
			from = blocks.end();
			if (blocks.group().equals("%%"))
				continue;
			int end = DateCommandFormat.alarmEndIndex(text, from);
			// Without a closing delimiter the loop stops, and everything from blockFrom on is
			// copied unchanged.
			if (end < 0)
				break;
			result.append(text, blockFrom, blocks.start());
			result.append(select(text.substring(from, end), day, today, tomorrow));
			// end is where the closing delimiter starts, and adding 2 steps past it.
			from = end + 2;
			blockFrom = from;
		}
		result.append(text, blockFrom, text.length());
		return result.toString();
	}

	/* Picks the part of a block body that follows the token matching the
	   day, falling back to the text before the first token, and fills in
	   %v / %V with the labels. */
	private static String select(String body, char day, String today, String tomorrow) {
		Matcher tokens = TOKEN.matcher(body);
		String fixed = body;  // text before the first day token
		String chosen = null;  // text following the token matching the day
		char pendingToken = 0;
		boolean resolvable = false;  // a token other than '|' was seen
		int from = 0;
		while (tokens.find()) {
			String token = tokens.group(1);
			if (token == null)
				continue;  // %% escape, not a token
			char symbol = token.charAt(0);
			if (symbol == 'v' || symbol == 'V') {
				resolvable = true;
				continue;
			}
			if (symbol != '|')
				resolvable = true;
			if (pendingToken == 0)
				fixed = body.substring(0, tokens.start());
			// The text between the previous token and this one belongs to the previous token, so
			// body A%!B%+C with day '!' chooses B.
			if (pendingToken == day)
				chosen = body.substring(from, tokens.start());
			from = tokens.end();
			pendingToken = symbol;
		}
		// A body with no %v, no %V and no day token other than '|' is returned unchanged.
		if (!resolvable)
			return "%<" + body + "%>";
		// Labels are escaped so that a % in them stays literal
		Matcher words = TOKEN.matcher(pendingToken == day
				? body.substring(from)
				: chosen == null ? (day == '|' ? "" : fixed) : chosen);
		// With A%!B%+C, day '+' takes the tail C after the last token, '~' takes fixed A, and '|'
		// takes an empty string.
		StringBuffer resolved = new StringBuffer();
		while (words.find()) {
			String token = words.group(1);
			// quoteReplacement stops a $ or backslash in a label from being read as a group
			// reference.
			if ("v".equals(token) || "V".equals(token))
				words.appendReplacement(resolved, Matcher.quoteReplacement(
						("v".equals(token) ? today : tomorrow).replace("%", "%%")));
		}
		words.appendTail(resolved);
		// For '|' the result keeps a %| marker in front of the chosen text.
		return (day == '|' ? "%<%|" : "%<") + resolved + "%>";
	}
}
