/*
 * Tests that MorseCodec turns text into spaced dit/dah symbols and reads it back for each
 * supported alphabet. The tests also check that the decode options shape the returned text, that
 * fallback spacing and spoken forms are read, and that input with no code is kept as typed.
 */
package com.dorderen.translator.jinh;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MorseCodecTest {
    /**
     * GAP is one ideographic space (U+3000) between letters, and WORD is two of them between
     * words, so neither can be confused with the ASCII space that follows every symbol.
     */
    private static final String DIT = "·", DAH = "–", GAP = "\u3000", WORD = "\u3000\u3000";

    private static MorseUtils.TranslationOptions options(boolean assemble, boolean hiragana, String englishCase) {
        MorseUtils.TranslationOptions options = new MorseUtils.TranslationOptions();
        options.assembleKorean = assemble;
        options.hiraganaJapanese = hiragana;
        options.englishCase = englishCase;
        return options;
    }

    /**
     * Encodes with DIT and DAH and decodes with the same symbols and the GAP and WORD separators,
     * so any loss in either direction shows up as a mismatch.
     */
    private static String roundTrip(String text, String language, MorseUtils.TranslationOptions options) {
        return MorseCodec.decode(MorseCodec.encode(text, DIT, DAH), DIT, DAH, language, options, GAP, WORD);
    }

    @Test
    public void eachAlphabetEncodesAndDecodesBack() {
        MorseUtils.TranslationOptions upper = options(true, false, "upper");
        String[][] cases = {{"en", "SOS HELP"}, {"kr", "한글 사랑"}, {"jp", "カガミ パン"}, {"ru", "ПРИВЕТ МИР"},
                {"gr", "ΑΛΦΑ ΩΜΕΓΑ"}, {"he", "אבג דהו"}, {"ar", "سلام"}, {"pr", "پدر چشم"},
                {"nm", "2024 12.17?"}};
        // The language code is the assertion message, so a failure names the alphabet that broke.
        for (String[] c : cases) assertEquals(c[0], c[1], roundTrip(c[1], c[0], upper));
        // Lower-case input comes back upper-cased because the options ask for "upper".
        assertEquals("SOS 73", roundTrip("sos 73", "en", upper));
    }

    @Test
    public void encodeWritesTheKeyboardShape() {
        // Each symbol is followed by one space, and letters are joined by GAP, so the last letter
        // ends without a trailing gap.
        assertEquals("· · · " + GAP + "– – – " + GAP + "· · ·", MorseCodec.encode("sos", DIT, DAH));
        assertEquals("· – " + WORD + "– · · ·", MorseCodec.encode("a  b", DIT, DAH));
        // The dit and dah symbols can be any strings, here "0" and "1".
        assertEquals("0 1 " + GAP + "1 0 0 0", MorseCodec.encode("ab", "0", "1"));
        // a character with no code is kept; a Korean syllable goes out as the jamo Korean Morse has
        assertEquals("· – " + GAP + "€", MorseCodec.encode("a€", DIT, DAH));
        assertEquals(MorseCodec.encode("ㄱㄱㅗㅏ", DIT, DAH), MorseCodec.encode("꽈", DIT, DAH));
        assertEquals(MorseCodec.encode("カ゛", DIT, DAH), MorseCodec.encode("が", DIT, DAH));
    }

    @Test
    public void optionsShapeTheDecodedText() {
        // With assembleKorean off, the decoded jamo stay apart instead of being rebuilt into
        // syllables.
        assertEquals("ㅎㅏㄴㄱㅡㄹ", roundTrip("한글", "kr", options(false, false, "upper")));
        assertEquals("없어 꽈", roundTrip("없어 꽈", "kr", options(true, false, "upper")));
        assertEquals("かがみ", roundTrip("カガミ", "jp", options(true, true, "upper")));
        // "smart" capitalises only the first letter of each sentence, so "HELLO. WORLD" becomes
        // "Hello. World".
        assertEquals("Hello. World", roundTrip("HELLO. WORLD", "en", options(true, true, "smart")));
        assertEquals("hello", roundTrip("Hello", "en", options(true, true, "lower")));
        assertEquals("привет", roundTrip("ПРИВЕТ", "ru", options(true, true, "lower")));
    }

    @Test
    public void fallbackSpacingAndSpokenFormsAreRead() {
        MorseUtils.TranslationOptions upper = options(true, false, "upper");
        // These calls use a plain space and a double space as separators, and ASCII dots and
        // hyphens are read as dits and dahs.
        assertEquals("SOS", MorseCodec.decode("... --- ...", DIT, DAH, "en", upper, " ", "  "));
        assertEquals("SO S", MorseCodec.decode("... ---  ...", DIT, DAH, "en", upper, " ", "  "));
        assertEquals("SOS", MorseCodec.decode("di-di-dit Dah-dah-dah di-di-dit", DIT, DAH, "en", upper, " ", "  "));
        assertEquals("도", MorseCodec.decode("스돈돈돈 돈스", DIT, DAH, "kr", upper, " ", "  "));
    }

    @Test
    public void lettersThatDecodeToNothingStayAsTyped() {
        MorseUtils.TranslationOptions upper = options(true, false, "upper");
        // Eight dits decode to nothing, so they are returned as typed, without the trailing space
        // and without a gap after the "E".
        assertEquals("E· · · · · · · ·", MorseCodec.decode("· " + GAP + "· · · · · · · · ", DIT, DAH, "en", upper, GAP, WORD));
        assertEquals("Ex y", MorseCodec.decode("· " + GAP + "x y", DIT, DAH, "en", upper, GAP, WORD));
        // Input made only of separators decodes to an empty string.
        assertEquals("", MorseCodec.decode(GAP + WORD, DIT, DAH, "en", upper, GAP, WORD));
    }
}
