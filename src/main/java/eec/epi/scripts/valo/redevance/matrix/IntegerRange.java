/*
 * Integer interval with optional bounds, parsed from bracket notation and used to test a meter's
 * wire count.
 */
package eec.epi.scripts.valo.redevance.matrix;

import eec.epi.exception.ScriptBusinessException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IntegerRange {
	private final Integer start;
	private final Integer end;
	private final boolean isStartInclusive;
	private final boolean isEndInclusive;

	public static IntegerRange of(String range) {
		// An empty text gives null, meaning no constraint; a null text throws NullPointerException
		// here.
		if (range.isEmpty()) {
			return null;
		}

		// "[" at the start and "]" at the end include the bound, and the reversed brackets exclude
		// it. Either number may be left out for an open side: "[2;4[" holds 2 and 3, and "];5]"
		// holds every value up to 5.
		String regex = "([\\[\\]])(\\d*);(\\d*)([\\[\\]])";
		Pattern pattern = Pattern.compile(regex);
		Matcher matcher = pattern.matcher(range);

		if (!matcher.matches()) {
			throw new ScriptBusinessException("Format d'intervalle invalide, attendu ([|])(\\d*);(\\d*)([|]) : " + range);
		}

		boolean isStartInclusive = matcher.group(1).equals("[");
		// Digits too large for an int make Integer.valueOf throw NumberFormatException.
		Integer start = !matcher.group(2).isEmpty() ? Integer.valueOf(matcher.group(2)) : null;
		Integer end = !matcher.group(3).isEmpty() ? Integer.valueOf(matcher.group(3)) : null;
		boolean isEndInclusive = matcher.group(4).equals("]");

		return new IntegerRange(start, end, isStartInclusive, isEndInclusive);
	}

	public IntegerRange(Integer start, Integer end, boolean isStartInclusive, boolean isEndInclusive) {
		// Only bounds that are both present are checked. Equal bounds are allowed, so "]3;3["
		// gives a range that contains nothing.
		if (end != null && start != null && start > end) {
			throw new ScriptBusinessException("La borne de début (" + start + ") ne peut pas être supérieure à la borne de fin (" + end + ")");
		}
		this.start = start;
		this.end = end;
		this.isStartInclusive = isStartInclusive;
		this.isEndInclusive = isEndInclusive;
	}

	public boolean contains(int value) {
		boolean greaterThanOrEqualToStart = (start == null) || (isStartInclusive ? (value >= start) : (value > start));
		boolean lessThanOrEqualToEnd = (end == null) || (isEndInclusive ? (value <= end) : (value < end));

		return greaterThanOrEqualToStart && lessThanOrEqualToEnd;
	}

	@Override
	public String toString() {
		return (isStartInclusive ? "[" : "]") + start + ", " + end + (isEndInclusive ? "]" : "[");
	}

	public Integer getStart() {
		return start;
	}

	public Integer getEnd() {
		return end;
	}

	public boolean isStartInclusive() {
		return isStartInclusive;
	}

	public boolean isEndInclusive() {
		return isEndInclusive;
	}
}
