/*
 * Tests whether a value is numeric, converts it to double, rounds half-up through BigDecimal and
 * spells amounts in English words. toEnglish splits the absolute value into a whole part, which
 * the private words method spells in three-digit groups, and then either two cent digits or the
 * fraction digits read one by one.
 */
package ime.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * 数字工具：判断、转换、四舍五入与英文金额。
 */
public class NumberUtil
{
	/**
	 * Accepts an optional sign, digits with an optional point or a point followed by digits, and
	 * an optional exponent. "5.", ".5" and "1e5" match, while "NaN" and "Infinity" do not,
	 * although Double.parseDouble accepts both.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?");
	private static final String[] ONES = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten",
			"eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
	private static final String[] TENS = { "", "", "twenty", "thirty", "forty", "fifty", "sixty", "seventy", "eighty", "ninety" };
	private static final String[] SCALES = { "", " thousand", " million", " billion", " trillion" };

	/** Number 或数字文本 */
	public static boolean isNumber(Object value)
	{
		return value instanceof Number || (value instanceof String && NUMBER.matcher(((String) value).trim()).matches());
	}

	public static double toDouble(Object value)
	{
		if (value instanceof Number)
			return ((Number) value).doubleValue();
		return Double.parseDouble(value.toString().trim());
	}

	/** 转为 Double，不是数字时抛出 NumberFormatException */
	public static Double toNumber(Object value)
	{
		if (!isNumber(value))
			throw new NumberFormatException("不是数字：" + value);
		return toDouble(value);
	}

	/** 保留 digits 位小数（四舍五入） */
	public static double toFixed(double num, int digits)
	{
		// BigDecimal.valueOf starts from the double's shortest decimal text, so 2.675 is rounded
		// from exactly 2.675 and gives 2.68.
		return BigDecimal.valueOf(num).setScale(digits, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * 英文金额：money 为 true 时 123.45 → "one hundred and twenty-three dollars and forty-five cents"，
	 * 为 false 时 → "one hundred and twenty-three point four five"。
	 */
	public static String toEnglish(double num, boolean money)
	{
		// The sign is dropped here and restored as the "minus " prefix. With money set, the value
		// is first rounded to cents, so 0.999 becomes 1.00 and reads "one dollar".
		BigDecimal value = BigDecimal.valueOf(Math.abs(num));
		if (money)
			value = value.setScale(2, RoundingMode.HALF_UP);
		long whole = value.longValue();
		StringBuilder sb = new StringBuilder(num < 0 ? "minus " : "");
		sb.append(words(whole));
		if (money)
		{
			// Shifting two places and taking the remainder gives the cents: 123.45 becomes 12345,
			// and 12345 % 100 is 45.
			int cents = (int) (value.movePointRight(2).longValue() % 100);
			sb.append(whole == 1 ? " dollar" : " dollars");
			if (cents > 0)
				sb.append(" and ").append(words(cents)).append(cents == 1 ? " cent" : " cents");
		}
		else
		{
			// Trailing zeros are stripped, so 1.50 reads "one point five"; 3.0 keeps no point and
			// gets no fraction words.
			String fraction = value.stripTrailingZeros().toPlainString();
			int index = fraction.indexOf('.');
			if (index != -1)
			{
				sb.append(" point");
				for (char ch : fraction.substring(index + 1).toCharArray())
					sb.append(' ').append(ONES[ch - '0']);
			}
		}
		return sb.toString();
	}

	private static String words(long num)
	{
		if (num == 0)
			return ONES[0];
		StringBuilder sb = new StringBuilder();
		// Each pass takes the lowest three digits with the matching SCALES suffix and skips
		// all-zero groups, so 1000000 reads "one million".
		for (int scale = 0; num > 0; scale++, num /= 1000)
		{
			int part = (int) (num % 1000);
			if (part == 0)
				continue;
			StringBuilder group = new StringBuilder();
			// "and" joins hundreds to a nonzero remainder. A lowest group under 100 in a number of
			// at least a thousand gets a leading "and", so 1005 reads "one thousand and five".
			if (part >= 100)
			{
				group.append(ONES[part / 100]).append(" hundred");
				if (part % 100 > 0)
					group.append(" and ");
			}
			else if (scale == 0 && num >= 1000)
				group.append("and ");
			int rest = part % 100;
			if (rest >= 20)
				group.append(TENS[rest / 10]).append(rest % 10 > 0 ? "-" + ONES[rest % 10] : "");
			else if (rest > 0)
				group.append(ONES[rest]);
			group.append(SCALES[scale]);
			// Groups come lowest first and are prepended, with a space only when text already
			// follows.
			sb.insert(0, sb.length() > 0 ? group + " " : group.toString());
		}
		return sb.toString();
	}
}
