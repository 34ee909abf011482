/*
 * Converts text to pinyin one character at a time with pinyin4j. It uses a single format set up
 * once: lower case, no tone marks, and v for ü. The instance is created lazily under a lock.
 */
package com.tortelix.douyue.pinyin;

import android.content.Context;

import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

/** Chinese text spelt in pinyin (through pinyin4j), so that names can be searched by their spelling. */
public class PinyinHelper {

	private static PinyinHelper instance;
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private PinyinHelper() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// WITH_V writes ü as v, so 绿 becomes lv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public static synchronized PinyinHelper getInstance(Context context) {
		if (instance == null) instance = new PinyinHelper();
		return instance;
	}

	/** Each Chinese character as its first reading, lower case without tones, e.g. "张三a" -> "zhangsana"; other characters stay. */
	public String toPinyin(String text) {
		StringBuilder result = new StringBuilder();
		for (char c : text.toCharArray()) {
			String[] readings = null;
			try {
				// pinyin4j returns null for characters that are not Chinese, and those then stay
				// as they are.
				readings = net.sourceforge.pinyin4j.PinyinHelper.toHanyuPinyinStringArray(c, format);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// A character with several readings uses only its first, so the spelling may differ
			// from the one meant in context.
			result.append(readings != null && readings.length > 0 ? readings[0] : String.valueOf(c));
		}
		return result.toString();
	}
}
