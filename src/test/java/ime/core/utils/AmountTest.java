package ime.core.utils;

import static org.junit.Assert.*;

import org.junit.Test;

public class AmountTest
{
	@Test
	public void numbersRoundHalfUpAndReadAsEnglish()
	{
		// toFixed rounds halves away from zero, even for values a double cannot hold exactly:
		// 2.345 gives 2.35 and -1.005 gives -1.01.
		assertEquals(2.35, NumberUtil.toFixed(2.345, 2), 0);
		assertEquals(-1.01, NumberUtil.toFixed(-1.005, 2), 0);
		assertEquals(1000.0, NumberUtil.toNumber(" 1e3 "), 0);
		assertFalse(NumberUtil.isNumber("1.2.3"));
		assertThrows(NumberFormatException.class, () -> NumberUtil.toNumber("abc"));
		assertEquals("one hundred and twenty-three dollars and forty-five cents", NumberUtil.toEnglish(123.45, true));
		// The amount is rounded to cents first, so 1.005 reads as one cent, with singular "dollar"
		// and "cent".
		assertEquals("one dollar and one cent", NumberUtil.toEnglish(1.005, true));
		assertEquals("one million and one dollars", NumberUtil.toEnglish(1000001, true));
		assertEquals("twelve thousand three hundred and four dollars", NumberUtil.toEnglish(12304, true));
		assertEquals("minus zero point five", NumberUtil.toEnglish(-0.5, false));
	}

	@Test
	public void rmbInChineseCapitals()
	{
		assertEquals("零元整", StringUtil.upcaseRMB(0));
		assertEquals("壹佰贰拾叁元肆角伍分", StringUtil.upcaseRMB(123.45));
		// A run of zeros reads as a single 零, and so does a zero jiao before a non-zero fen:
		// 10010.05 gives 壹万零壹拾元零伍分.
		assertEquals("壹万零壹拾元零伍分", StringUtil.upcaseRMB(10010.05));
		assertEquals("贰亿零壹万元整", StringUtil.upcaseRMB(200010000));
		assertEquals("壹拾亿零壹元整", StringUtil.upcaseRMB(1000000001));
		assertEquals("壹万亿零壹万元整", StringUtil.upcaseRMB(1000000010000.0));
		assertEquals("负伍角", StringUtil.upcaseRMB(-0.5));
	}
}
