/*
 * Fixes the order of the rules in CharsetDetector.detectCharset. An explicit CHARACTER_SET hint is
 * returned unchanged. The autoDecodeCharset hint passes the bytes to a universal detector that
 * falls back to GB2312. With no hints, byte rules choose between UTF-8, SJIS and ISO8859_1.
 */
package app.charset;

import static org.junit.Assert.assertEquals;

import decoder.DecodeHintKey;

import java.nio.charset.Charset;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the hints, the universal detector and the byte rules. */
@RunWith(RobolectricTestRunner.class)
public class CharsetDetectorTest {
    private static byte[] bytes(String text, String charset) {
        return text.getBytes(Charset.forName(charset));
    }

    @Test
    public void theCharacterSetHintWins() {
        // The hint wins even though the bytes are encoded as UTF-8.
        assertEquals("Big5", CharsetDetector.detectCharset(bytes("中文", "UTF-8"),
                Collections.singletonMap(DecodeHintKey.CHARACTER_SET, "Big5")));
    }

    @Test
    public void autoDecodeUsesTheUniversalDetectorWithGb2312WhenItFindsNothing() {
        // The sentence is repeated four times so the detector has enough text to reach a result.
        String text = "这是一个用于检测字符集的中文句子，内容足够长，以便检测器能够得出结论。".repeat(4);
        assertEquals("UTF-8", CharsetDetector.detectCharset(bytes(text, "UTF-8"),
                Collections.singletonMap(DecodeHintKey.autoDecodeCharset, true)));
        // Empty input gives the detector nothing to judge, so the GB2312 fallback is returned.
        assertEquals("GB2312", CharsetDetector.detectCharset(new byte[0],
                Collections.singletonMap(DecodeHintKey.autoDecodeCharset, true)));
    }

    @Test
    public void utf8NeedsMultiByteCharactersOrABom() {
        assertEquals("UTF-8", CharsetDetector.detectCharset(bytes("naïve", "UTF-8"), null));
        assertEquals("UTF-8", CharsetDetector.detectCharset(bytes("\uFEFFabc", "UTF-8"), null));
        // Plain ASCII has no multi-byte sequence and no BOM, so it falls through to ISO8859_1.
        assertEquals("ISO8859_1", CharsetDetector.detectCharset(bytes("abc", "UTF-8"), null));
    }

    @Test
    public void sjisNeedsARunOfKanaOrDoubleByteCharacters() {
        // Half-width katakana and double-byte kanji are each enough on their own to select SJIS.
        assertEquals("SJIS", CharsetDetector.detectCharset(bytes("ｱｲｳ", "Shift_JIS"), null));
        assertEquals("SJIS", CharsetDetector.detectCharset(bytes("日本語", "Shift_JIS"), null));
    }

    @Test
    public void latin1TextIsIso88591() {
        assertEquals("ISO8859_1", CharsetDetector.detectCharset(bytes("café crème", "ISO-8859-1"), null));
    }
}
