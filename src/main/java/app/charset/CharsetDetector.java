/*
 * Guesses the text encoding of a raw byte buffer and returns a charset name. detectCharset first
 * honours caller hints: an explicit charset is returned as is, and an auto-decode hint hands the
 * buffer to detectCharsetUniversal, a wrapper around juniversalchardet's statistical detector.
 * Otherwise it makes one pass over the bytes, testing UTF-8, ISO-8859-1 and Shift_JIS side by
 * side. It then ranks the candidates that survive using counts and run lengths, with the system
 * default charset as the last resort. The two static fields are computed once at class load, and
 * the Japanese-default flag tilts the choice toward SJIS.
 */
package app.charset;

import android.text.TextUtils;

import java.nio.charset.Charset;
import java.util.Map;

import decoder.DecodeHintKey;

import org.mozilla.universalchardet.UniversalDetector;

/**
 * 字符集检测工具
 */
public abstract class CharsetDetector {
    // 获取系统默认字符集编码
    public static final String defaultCharsetName = Charset.defaultCharset().name();
    // 系统默认字符集是否为日文编码
    public static final boolean isJapaneseCharset = "Shift_JIS".equalsIgnoreCase(defaultCharsetName)
            || "EUC-JP".equalsIgnoreCase(defaultCharsetName);

    /**
     * 检测识别字符集
     *
     * @param buf          字节码
     * @param intentParams 解码参数
     * @return String 字符集编码
     */
    public static String detectCharset(byte[] buf, Map intentParams) {
        // An explicit charset hint wins over any detection and is returned through toString, so
        // the hint's value need not be a String.
        if (intentParams != null && intentParams.containsKey(DecodeHintKey.CHARACTER_SET))
            return intentParams.get(DecodeHintKey.CHARACTER_SET).toString();

        // The auto-decode key only has to be present, whatever its value, to send the whole buffer
        // to the statistical detector instead of the heuristics below.
        if (intentParams != null && intentParams.containsKey(DecodeHintKey.autoDecodeCharset)) {
            return detectCharsetUniversal(buf);
        }

        // Each of the three candidates starts as possible and is ruled out by the first byte it
        // cannot explain; the counters gather evidence for choosing between survivors.
        int i, c;

        //false 表示不再是这种字符。
        boolean isISO88591 = true;
        boolean isISOsjis = true;
        boolean isISOUTF = true;

        // UTF-8：待读的后续字节数，以及 2/3/4 字节字符的个数
        int multiBuf = 0;
        int nuUtf2Bytes = 0, nuUtf3Bytes = 0, nuUtf4Bytes = 0;
        // SJIS：待读的后续字节数、半角片假名个数及连续长度
        int sjisBytesLeft = 0;
        int nuKana = 0;
        int curKanaRun = 0, curDBRun = 0;
        int maxKanaAlone = 0, maxDBAlone = 0;
        // ISO-8859-1：不常见的高位字符个数
        int nuBadHalf = 0;

        // A UTF-8 byte order mark counts only as EF BB BF at the start of a buffer longer than
        // three bytes.
        boolean isBOM = (buf.length > 3) &&
                ((buf[0] & 0xFF) == 0xef) &&
                ((buf[1] & 0xFF) == 0xbb) &&
                ((buf[2] & 0xFF) == 0xbf);

        // The scan stops early once all three candidates are ruled out, which leads to the system
        // default at the end.
        for (i = 0; i < buf.length && (isISO88591 || isISOsjis || isISOUTF); i++) {
            c = buf[i] & 0xFF;

            //UTF-8  Test
            if (isISOUTF) {
                if (multiBuf > 0) {
                    // Any byte with its top bit set is taken as a continuation byte, while an
                    // ASCII byte in the middle of a sequence rules UTF-8 out.
                    if ((c & 0x80) != 0) {
                        multiBuf--;
                    } else {
                        isISOUTF = false;
                    }
                } else if ((c & 0x80) != 0) {
                    if ((c & 0x40) == 0) {
                        isISOUTF = false;
                    } else {
                        // Leading one bits give the sequence length: 0xE4 (1110 0100) adds one for
                        // bit 6 and one for bit 5, then stops at the clear bit 4, so two
                        // continuation bytes are expected and one three-byte character is counted.
                        multiBuf++;
                        if ((c & 0x20) == 0) {
                            nuUtf2Bytes++;
                        } else {
                            multiBuf++;
                            if ((c & 0x10) == 0) {
                                nuUtf3Bytes++;
                            } else {
                                multiBuf++;
                                if ((c & 0x08) == 0) {
                                    nuUtf4Bytes++;
                                } else {
                                    isISOUTF = false;
                                }
                            }
                        }
                    }
                }
            }

            //ISO88591 Test
            if (isISO88591) {
                // Bytes 0x80 to 0x9F are control codes in ISO-8859-1 and exclude it; 0xA0 to 0xBF,
                // 0xD7 and 0xF7 are legal but rare, so they are only counted.
                if ((c > 0x7f) && (c < 0xa0)) {
                    isISO88591 = false;
                } else {
                    if ((c > 0x9f) &&
                            ((c < 0xc0) || (c == 0xd7) || (c == 0xf7))) {
                        nuBadHalf++;
                    }
                }
            }

            // SJIS Test
            if (isISOsjis) {
                if (sjisBytesLeft > 0) {
                    // The trail byte of a double-byte character must lie in 0x40 to 0xFC and must
                    // not be 0x7F.
                    if ((c < 0x40) || (c == 0x7f) || (c > 0xfc)) {
                        //Not a SJIS character.
                        isISOsjis = false;
                    } else {
                        sjisBytesLeft--;
                    }
                } else if ((c == 0x80) || (c == 0xa0) || (c > 0xef)) {
                    isISOsjis = false;
                } else if ((c > 0xa0) && (c < 0xe0)) {
                    //These are half-width characters.
                    nuKana++;
                    // A half-width kana byte ends any double-byte run; both run lengths are
                    // tracked so their longest values can decide the result.
                    curDBRun = 0;
                    curKanaRun++;
                    if (curKanaRun > maxKanaAlone) {
                        maxKanaAlone = curKanaRun; //Maintain the max.
                    }
                } else if (c > 0x7f) {
                    // Any other high byte opens a double-byte character, so exactly one trail byte
                    // is expected.
                    sjisBytesLeft++;
                    curKanaRun = 0;
                    curDBRun++;
                    if (curDBRun > maxDBAlone) {
                        maxDBAlone = curDBRun; //Maintain the max.
                    }
                } else {
                    curKanaRun = 0;
                    curDBRun = 0;
                }
            }
        }
        // A buffer that ends inside a multi-byte sequence rules that encoding out.
        if (isISOUTF && (multiBuf > 0)) {
            //Unfinished UTF sequence!
            isISOUTF = false;
        }
        if (isISOsjis && (sjisBytesLeft > 0)) {
            //Unfinished sjis sequence!
            isISOsjis = false;
        }
        // UTF-8 needs real evidence, a BOM or at least one multi-byte character, since pure ASCII
        // passes the UTF-8 test too.
        if (isISOUTF && (isBOM || nuUtf2Bytes + nuUtf3Bytes + nuUtf4Bytes > 0)) {
            return "UTF-8";
        }
        if (isISOsjis && (isJapaneseCharset || (maxKanaAlone >= 3) || (maxDBAlone >= 3))) {
            return "SJIS";
        }
        if (isISO88591 && isISOsjis) {
            // When both remain, SJIS is chosen for a lone pair of kana or when rare Latin bytes
            // make up a tenth of the buffer: 100 bytes with 10 such bytes gives 100 >= 100. An
            // empty buffer gives 0 >= 0 and also returns SJIS, while ASCII "abc" gives 0 >= 3 and
            // returns ISO8859_1.
            return ((maxKanaAlone == 2) && (nuKana == 2)) || ((nuBadHalf * 10) >= buf.length)
                    ? "SJIS" : "ISO8859_1";
        }
        if (isISO88591) {
            return "ISO8859_1";
        }
        if (isISOsjis) {
            return "SJIS";
        }
        if (isISOUTF) {
            return "UTF-8";
        }
        // Reached only when every candidate was ruled out.
        return defaultCharsetName;
    }

    /**
     * 自动检测字符集
     *
     * @param buf 字节码
     * @return String 字符集编码
     */
    public static String detectCharsetUniversal(byte[] buf) {
        // The whole buffer is fed in one call, and dataEnd lets the detector settle on a guess
        // before the result is read.
        UniversalDetector detector = new UniversalDetector();
        detector.handleData(buf);
        detector.dataEnd();
        String encoding = detector.getDetectedCharset();

        detector.reset();
        // A null or empty result falls back to GB2312.
        return TextUtils.isEmpty(encoding) ? "GB2312" : encoding;
    }
}
