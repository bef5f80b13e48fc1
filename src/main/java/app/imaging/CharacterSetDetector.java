package app.imaging;

import com.google.zxing.DecodeHintType;

import java.nio.charset.Charset;
import java.util.Map;

/**
 * This class guesses the character encoding of raw byte data.
 *
 */
public final class CharacterSetDetector {

    /**
     * Read once at class load, so later changes to the platform default are not seen.
     */
    private final static String defaultCharset = Charset.defaultCharset().name();
    private final static boolean
            sjisOrEucJp = "SJIS".equalsIgnoreCase(defaultCharset) || "EUC_JP".equalsIgnoreCase(defaultCharset);

    /**
     * Return the encoding used in the input data.
     * A character set hint wins; otherwise UTF-8, Shift_JIS and ISO-8859-1 are checked,
     * with the platform encoding as the last resort.
     *
     * @param data the contents of the input data
     * @param hints the decode hints passed from the caller
     * @return the encoding string.
     */
    public static String guessEncoding(byte[] data, Map<DecodeHintType,?> hints) {
        if (hints != null) {
            DecodeHintType characterSetType = DecodeHintType.CHARACTER_SET;
            if (hints.containsKey(characterSetType)) {
                // The hint's toString() is returned as is, without checking that it names a
                // charset.
                return hints.get(characterSetType).toString();
            }
        }

        boolean canBeISO88591 = true;
        boolean canBeShiftJIS = true;
        boolean canBeUTF8 = true;
        int utf8BytesLeft = 0;
        int sjisBytesLeft = 0;
        int sjisKatakanaChars = 0;
        int sjisCurKatakanaWordLength = 0;
        int sjisCurDoubleBytesWordLength = 0;
        int sjisMaxKatakanaWordLength = 0;
        int sjisMaxDoubleBytesWordLength = 0;
        boolean sawUTF8Start = false;
        int isoHighOther = 0;

        int length = data.length;
        // Needs more than 3 bytes, so a buffer holding only the three BOM bytes does not count as
        // UTF-8 by BOM.
        boolean utf8bom = length > 3 &&
                data[0]  == (byte) 0xEF &&
                data[1] == (byte) 0xBB &&
                data[2] == (byte) 0xBF;

        // Stops early once all three candidates are ruled out.
        for (int i = 0;
             i < length && (canBeISO88591 || canBeShiftJIS || canBeUTF8);
             i++) {

            int value = data[i] & 0xFF;

            // UTF-8 stuff
            if (canBeUTF8) {
                // Inside a sequence, only the high bit of a continuation byte is checked.
                if (utf8BytesLeft > 0) {
                    if ((value & 0x80) == 0) {
                        canBeUTF8 = false;
                    } else {
                        utf8BytesLeft--;
                    }
                } else if ((value & 0x80) != 0) {
                    // A lead byte 10xxxxxx rules UTF-8 out; 110xxxxx expects 1 continuation,
                    // 1110xxxx 2, 11110xxx 3, 11111xxx rules it out; e.g. 0xE3 expects 2.
                    if ((value & 0x40) == 0) {
                        canBeUTF8 = false;
                    } else {
                        sawUTF8Start = true;
                        utf8BytesLeft++;
                        if ((value & 0x20) != 0) {
                            utf8BytesLeft++;
                            if ((value & 0x10) != 0) {
                                utf8BytesLeft++;
                                if ((value & 0x08) != 0) {
                                    canBeUTF8 = false;
                                }
                            }
                        }
                    }
                }
            }

            // ISO-8859-1 stuff
            if (canBeISO88591) {
                // 0x80-0x9F are control codes in ISO-8859-1, so any of them rules it out.
                if (value > 0x7F && value < 0xA0) {
                    canBeISO88591 = false;
                } else if (value > 0x9F) {
                    // 0xA0-0xBF plus 0xD7 and 0xF7 are counted as uncommon for the 10% test below.
                    if (value < 0xC0 || value == 0xD7 || value == 0xF7) {
                        isoHighOther++;
                    }
                }
            }

            // Shift-JIS stuff
            if (canBeShiftJIS) {
                if (sjisBytesLeft > 0) {
                    if (value < 0x40 || value == 0x7F || value > 0xFC) {
                        canBeShiftJIS = false;
                    } else {
                        sjisBytesLeft--;
                    }
                } else if (value == 0x80 || value == 0xA0 || value > 0xEF) {
                    canBeShiftJIS = false;
                } else if (value > 0xA0 && value < 0xE0) {
                    sjisKatakanaChars++;
                    sjisCurKatakanaWordLength++;
                    if (sjisCurKatakanaWordLength > sjisMaxKatakanaWordLength) {
                        sjisMaxKatakanaWordLength = sjisCurKatakanaWordLength;
                    }
                    sjisCurDoubleBytesWordLength = 0;
                } else if (value > 0x7F) {
                    sjisBytesLeft++;
                    sjisCurDoubleBytesWordLength++;
                    if (sjisCurDoubleBytesWordLength > sjisMaxDoubleBytesWordLength) {
                        sjisMaxDoubleBytesWordLength = sjisCurDoubleBytesWordLength;
                    }
                    sjisCurKatakanaWordLength = 0;
                } else {
                    sjisCurKatakanaWordLength = 0;
                    sjisCurDoubleBytesWordLength = 0;
                }
            }
        }

        // A multibyte sequence cut off at the end rules the encoding out.
        if (canBeUTF8 && utf8BytesLeft > 0) {
            canBeUTF8 = false;
        }
        if (canBeShiftJIS && sjisBytesLeft > 0) {
            canBeShiftJIS = false;
        }

        // Easy -- if there is BOM or at least 1 valid not-single byte character (and no evidence it can't be UTF-8), done
        if (canBeUTF8 && (utf8bom || sawUTF8Start && (utf8BytesLeft == 0))) {
            return "UTF8";
        }
        // Easy -- if the platform uses Shift_JIS or EUC_JP, or there are runs of 3+ Shift_JIS chars, done
        if (canBeShiftJIS && (sjisOrEucJp || sjisMaxKatakanaWordLength >= 3 || sjisMaxDoubleBytesWordLength >= 3)) {
            return "SJIS";
        }
        // Both still possible: prefer Shift_JIS for a single two-character katakana run, or when the
        // rarely used high ISO-8859-1 characters make up at least 10% of the input.
        if (canBeISO88591 && canBeShiftJIS) {
            // e.g. 50 bytes with 5 uncommon high characters: 5 * 10 >= 50, so SJIS.
            return (sjisMaxKatakanaWordLength == 2 && sjisKatakanaChars == 2) || isoHighOther * 10 >= length
                    ? "SJIS" : "ISO8859_1";
        }
        // Otherwise, try in order...
        if (canBeISO88591) {
            return "ISO8859_1";
        }
        if (canBeShiftJIS) {
            return "SJIS";
        }
        if (canBeUTF8) {
            return "UTF8";
        }
        // Otherwise, we take a wild guess with platform encoding
        return defaultCharset;
    }
}
