/*
 * Writes an amount in Chinese uppercase money form: yuan digits with place units and a 万/亿 group
 * mark, then 角 and 分. It ends with 整 when there are no jiao or fen.
 */
package ime.core.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 字符串工具：人民币大写金额。
 */
public class StringUtil
{
	private static final String DIGITS = "零壹贰叁肆伍陆柒捌玖";
	private static final String[] UNITS = { "", "拾", "佰", "仟" };
	private static final String[] GROUPS = { "", "万", "亿", "万" };

	/** 123.45 → 壹佰贰拾叁元肆角伍分，0 → 零元整 */
	public static String upcaseRMB(double amount)
	{
		long fen = BigDecimal.valueOf(Math.abs(amount)).setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValue();
		if (fen == 0)
			return "零元整";
		long yuan = fen / 100;
		int jiao = (int) (fen / 10 % 10), cent = (int) (fen % 10);
		StringBuilder sb = new StringBuilder(amount < 0 ? "负" : "");
		if (yuan > 0)
		{
			String s = Long.toString(yuan);
			boolean zero = false, groupUsed = false;
			for (int i = 0; i < s.length(); i++)
			{
				// pos counts places from the right. pos % 4 picks the unit, and a run of zeros
				// collapses into one 零 before the next nonzero digit, so 10001 gives 壹万零壹元.
				int d = s.charAt(i) - '0', pos = s.length() - 1 - i;
				if (d == 0)
					zero = true;
				else
				{
					if (zero)
						sb.append('零');
					zero = false;
					groupUsed = true;
					sb.append(DIGITS.charAt(d)).append(UNITS[pos % 4]);
				}
				if (pos % 4 == 0)
				{
					// A group mark is written only if its group had a nonzero digit. 亿 is always
					// written, so 1000000000000 gives 壹万亿元.
					if (groupUsed || pos == 8)
						sb.append(GROUPS[pos / 4]);
					groupUsed = false;
				}
			}
			sb.append('元');
		}
		if (jiao == 0 && cent == 0)
			return sb.append('整').toString();
		// With yuan present and no jiao, 零 bridges to the fen: 1.05 gives 壹元零伍分.
		if (jiao > 0)
			sb.append(DIGITS.charAt(jiao)).append('角');
		else if (yuan > 0)
			sb.append('零');
		if (cent > 0)
			sb.append(DIGITS.charAt(cent)).append('分');
		return sb.toString();
	}
}
