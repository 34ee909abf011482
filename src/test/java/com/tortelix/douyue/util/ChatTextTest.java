/*
 * Checks SmileUtils' emoticon keys and MessageParser's extraction of links, phone numbers and mail
 * addresses from chat messages.
 */
package com.tortelix.douyue.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChatTextTest {

    @Test
    public void emoticonKeysBecomePicturesAndPanelNamesAreFields() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String text = "早[ee_0]好 [ee_79][nope][ee_80]";
        // Only known keys get an ImageSpan over their brackets, and the text itself is unchanged.
        Spannable smiled = SmileUtils.getSmiledText(context, new TextView(context), text);
        ImageSpan[] spans = smiled.getSpans(0, smiled.length(), ImageSpan.class);
        assertEquals(text, smiled.toString());
        // [nope] and [ee_80] are not keys, so the two spans cover [ee_0] and [ee_79].
        assertEquals(2, spans.length);
        assertEquals("[ee_0]", smiled.subSequence(smiled.getSpanStart(spans[0]), smiled.getSpanEnd(spans[0])).toString());
        assertEquals("[ee_79]", smiled.subSequence(smiled.getSpanStart(spans[1]), smiled.getSpanEnd(spans[1])).toString());
        // The panel inserts the field named by the bean ("ee_" + index); the delete key removes whole keys only.
        assertEquals("[ee_42]", SmileUtils.class.getField("ee_42").get(null));
        // containsKey checks the bracketed key text.
        assertTrue(SmileUtils.containsKey("[ee_42]"));
        assertFalse(SmileUtils.containsKey("[nope]"));
    }

    @Test
    public void messageParserFindsUrlPhoneAndMail() {
        String message = "活动详情 https://example.com/event?id=7，报名电话13812345678，邮件 li.ming@mail.example.cn 谢谢";
        // Each getter pulls its match out of the surrounding Chinese text and punctuation.
        assertEquals("https://example.com/event?id=7", MessageParser.getUrl(message));
        assertEquals("13812345678", MessageParser.getPhone(message));
        assertEquals("li.ming@mail.example.cn", MessageParser.getEmail(message));
        // Digits inside an address are no phone number; a landline is.
        assertEquals("", MessageParser.getPhone("看 www.site.cn/u/13900001111 或 9@13900001111.cn"));
        // The trailing full stop is not part of the number.
        assertEquals("010-12345678", MessageParser.getPhone("座机 010-12345678。"));
        // No match gives an empty string, not null.
        assertEquals("", MessageParser.getUrl("没有地址"));
    }
}
