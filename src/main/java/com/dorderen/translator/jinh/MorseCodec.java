/*
 * Converts text to Morse written in caller-chosen dit and dah symbols, and converts Morse back to
 * text in one chosen alphabet, using lookup maps that the static block builds once. encode passes
 * each word through letters(), which turns Hangul syllables into basic jamo and kana into base
 * kana plus spacing voicing marks. It then looks each unit up in CODES and joins the codes with
 * ideographic-space gaps. decode splits on the given word and letter gaps, turns each letter's
 * symbols into '.' and '-' with code(), and looks the result up in that language's LETTERS map. It
 * then applies the case option and, for Korean and Japanese, rebuilds syllables with
 * assembleKorean or joins voicing marks with kana.
 */
package com.dorderen.translator.jinh;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Text to Morse and back. Morse is written as the keyboard writes it: each symbol followed by one
 * space, a letter gap as one ideographic space (U+3000) and a word gap as two.
 */
public class MorseCodec {
    /**
     * encode always writes these gaps; decode takes its gaps as arguments instead. When the word
     * gap is two letter gaps, decode has to split on the word gap first, because splitting on the
     * letter gap alone would leave an empty piece between words.
     */
    private static final String LETTER_GAP = "\u3000", WORD_GAP = "\u3000\u3000";

    // Pairs of character and code, '.' for a dit and '-' for a dah.
    private static final String[] COMMON = {"0", "-----", "1", ".----", "2", "..---", "3", "...--",
            "4", "....-", "5", ".....", "6", "-....", "7", "--...", "8", "---..", "9", "----.",
            ".", ".-.-.-", ",", "--..--", "?", "..--..", "'", ".----.", "!", "-.-.--", "/", "-..-.",
            "(", "-.--.", ")", "-.--.-", "&", ".-...", ":", "---...", ";", "-.-.-.", "=", "-...-",
            "+", ".-.-.", "-", "-....-", "_", "..--.-", "\"", ".-..-.", "$", "...-..-", "@", ".--.-."};
    /**
     * Like every table here, entries alternate character and code. The static block steps by two
     * and reads table[i + 1], so each table needs an even length.
     */
    private static final String[] LATIN = {"A", ".-", "B", "-...", "C", "-.-.", "D", "-..", "E", ".",
            "F", "..-.", "G", "--.", "H", "....", "I", "..", "J", ".---", "K", "-.-", "L", ".-..",
            "M", "--", "N", "-.", "O", "---", "P", ".--.", "Q", "--.-", "R", ".-.", "S", "...",
            "T", "-", "U", "..-", "V", "...-", "W", ".--", "X", "-..-", "Y", "-.--", "Z", "--.."};
    private static final String[] KOREAN = {"ㄱ", ".-..", "ㄴ", "..-.", "ㄷ", "-...", "ㄹ", "...-",
            "ㅁ", "--", "ㅂ", ".--", "ㅅ", "--.", "ㅇ", "-.-", "ㅈ", ".--.", "ㅊ", "-.-.", "ㅋ", "-..-",
            "ㅌ", "--..", "ㅍ", "---", "ㅎ", ".---", "ㅏ", ".", "ㅑ", "..", "ㅓ", "-", "ㅕ", "...",
            "ㅗ", ".-", "ㅛ", "-.", "ㅜ", "....", "ㅠ", ".-.", "ㅡ", "-..", "ㅣ", "..-", "ㅐ", "--.-",
            "ㅔ", "-.--"};
    /**
     * ィ and イ share '.-', as do other small kana with their full forms. The reverse map keeps the
     * first one listed, so '.-' decodes to イ. There are no voiced kana: letters() sends ガ as カ
     * followed by U+309B.
     */
    private static final String[] WABUN = {"イ", ".-", "ロ", ".-.-", "ハ", "-...", "ニ", "-.-.",
            "ホ", "-..", "ヘ", ".", "ト", "..-..", "チ", "..-.", "リ", "--.", "ヌ", "....", "ル", "-.--.",
            "ヲ", ".---", "ワ", "-.-", "カ", ".-..", "ヨ", "--", "タ", "-.", "レ", "---", "ソ", "---.",
            "ツ", ".--.", "ネ", "--.-", "ナ", ".-.", "ラ", "...", "ム", "-", "ウ", "..-", "ヰ", ".-..-",
            "ノ", "..--", "オ", ".-...", "ク", "...-", "ヤ", ".--", "マ", "-..-", "ケ", "-.--",
            "フ", "--..", "コ", "----", "エ", "-.---", "テ", ".-.--", "ア", "--.--", "サ", "-.-.-",
            "キ", "-.-..", "ユ", "-..--", "メ", "-...-", "ミ", "..-.-", "シ", "--.-.", "ヱ", ".--..",
            "ヒ", "--..-", "モ", "-..-.", "セ", ".---.", "ス", "---.-", "ン", ".-.-.", "\u309B", "..",
            "\u309C", "..--.", "ー", ".--.-", "、", ".-.-.-", "。", ".-.-..",
            "ァ", "--.--", "ィ", ".-", "ゥ", "..-", "ェ", "-.---", "ォ", ".-...", "ッ", ".--.",
            "ャ", ".--", "ュ", "-..--", "ョ", "--", "ヮ", "-.-"};
    /**
     * Е and Ё share '.', so a Russian '.' decodes to Е, the earlier entry, while encoding Ё still
     * gives '.'.
     */
    private static final String[] CYRILLIC = {"А", ".-", "Б", "-...", "В", ".--", "Г", "--.", "Д", "-..",
            "Е", ".", "Ё", ".", "Ж", "...-", "З", "--..", "И", "..", "Й", ".---", "К", "-.-", "Л", ".-..",
            "М", "--", "Н", "-.", "О", "---", "П", ".--.", "Р", ".-.", "С", "...", "Т", "-", "У", "..-",
            "Ф", "..-.", "Х", "....", "Ц", "-.-.", "Ч", "---.", "Ш", "----", "Щ", "--.-", "Ъ", "--.--",
            "Ы", "-.--", "Ь", "-..-", "Э", "..-..", "Ю", "..--", "Я", ".-.-"};
    private static final String[] GREEK = {"Α", ".-", "Β", "-...", "Γ", "--.", "Δ", "-..", "Ε", ".",
            "Ζ", "--..", "Η", "....", "Θ", "-.-.", "Ι", "..", "Κ", "-.-", "Λ", ".-..", "Μ", "--",
            "Ν", "-.", "Ξ", "-..-", "Ο", "---", "Π", ".--.", "Ρ", ".-.", "Σ", "...", "Τ", "-",
            "Υ", "-.--", "Φ", "..-.", "Χ", "----", "Ψ", "--.-", "Ω", ".--"};
    /**
     * Each final form repeats the code of its plain form listed earlier (ך and כ are both '-.-'),
     * so decoding yields the plain form.
     */
    private static final String[] HEBREW = {"א", ".-", "ב", "-...", "ג", "--.", "ד", "-..", "ה", "---",
            "ו", ".", "ז", "--..", "ח", "....", "ט", "..-", "י", "..", "כ", "-.-", "ל", ".-..", "מ", "--",
            "נ", "-.", "ס", "-.-.", "ע", ".---", "פ", ".--.", "צ", ".--", "ק", "--.-", "ר", ".-.",
            "ש", "...", "ת", "-", "ך", "-.-", "ם", "--", "ן", "-.", "ף", ".--.", "ץ", ".--"};
    private static final String[] ARABIC = {"ا", ".-", "ب", "-...", "ت", "-", "ث", "-.-.", "ج", ".---",
            "ح", "....", "خ", "---", "د", "-..", "ذ", "--..", "ر", ".-.", "ز", "---.", "س", "...",
            "ش", "----", "ص", "-..-", "ض", "...-", "ط", "..-", "ظ", "-.--", "ع", ".-.-", "غ", "--.",
            "ف", "..-.", "ق", "--.-", "ك", "-.-", "ل", ".-..", "م", "--", "ن", "-.", "ه", "..-..",
            "و", ".--", "ي", "..", "ء", "."};
    private static final String[] PERSIAN = {"ا", ".-", "ب", "-...", "پ", ".--.", "ت", "-", "ث", "-.-.",
            "ج", ".---", "چ", "---.", "ح", "....", "خ", "-..-", "د", "-..", "ذ", "...-", "ر", ".-.",
            "ز", "--..", "ژ", "--.", "س", "...", "ش", "----", "ص", ".-.-", "ض", "..-..", "ط", "..-",
            "ظ", "-.--", "ع", "---", "غ", "..--", "ف", "..-.", "ق", "---...", "ک", "-.-", "گ", "--.-",
            "ل", ".-..", "م", "--", "ن", "-.", "و", ".--", "ه", ".", "ی", ".."};

    /**
     * This array is parallel to TABLES: LANGUAGES[l] names TABLES[l], so both must keep the same
     * order and length. "nm" pairs with the empty table, which leaves it only the COMMON digits
     * and punctuation.
     */
    private static final String[] LANGUAGES = {"en", "kr", "jp", "ru", "gr", "he", "ar", "pr", "nm"};
    private static final String[][] TABLES = {LATIN, KOREAN, WABUN, CYRILLIC, GREEK, HEBREW, ARABIC, PERSIAN, {}};
    /**
     * Maps each character to its code for encode. It is filled from all tables and then COMMON
     * with putIfAbsent, so a character in more than one table takes the code of the table earliest
     * in TABLES, and a table entry beats a COMMON one.
     */
    private static final Map<String, String> CODES = new HashMap<>();
    /**
     * Maps each language to a code-to-character map for decode. Each map takes its own table
     * before COMMON, so a shared code decodes to the letter: in "pr" '---...' gives ق rather than
     * ':', and in "jp" '.-.-.-' gives 、 rather than '.'.
     */
    private static final Map<String, Map<String, String>> LETTERS = new HashMap<>();

    // Korean syllable parts, and the jamo that Korean Morse sends for the ones it has no code for.
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    /**
     * INITIALS (19), MEDIALS (21) and FINALS (28) follow the Unicode Hangul order, because
     * letters() and assembleKorean index them to take syllables apart and build them by
     * arithmetic.
     */
    private static final String MEDIALS = "ㅏㅐㅑㅒㅓㅔㅕㅖㅗㅘㅙㅚㅛㅜㅝㅞㅟㅠㅡㅢㅣ";
    /**
     * Index 0 is a space that stands for a syllable with no final. letters() drops it, and
     * assembleKorean tests indexOf(...) > 0 so that the space never counts as a final.
     */
    private static final String FINALS = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
    /**
     * Pairs each compound jamo with the basic jamo it is sent as. Every right-hand side holds two
     * jamo that each have a Korean code.
     */
    private static final String[] JAMO_PARTS = {"ㄲ", "ㄱㄱ", "ㄸ", "ㄷㄷ", "ㅃ", "ㅂㅂ", "ㅆ", "ㅅㅅ",
            "ㅉ", "ㅈㅈ", "ㄳ", "ㄱㅅ", "ㄵ", "ㄴㅈ", "ㄶ", "ㄴㅎ", "ㄺ", "ㄹㄱ", "ㄻ", "ㄹㅁ", "ㄼ", "ㄹㅂ",
            "ㄽ", "ㄹㅅ", "ㄾ", "ㄹㅌ", "ㄿ", "ㄹㅍ", "ㅀ", "ㄹㅎ", "ㅄ", "ㅂㅅ", "ㅒ", "ㅑㅣ", "ㅖ", "ㅕㅣ",
            "ㅘ", "ㅗㅏ", "ㅙ", "ㅗㅐ", "ㅚ", "ㅗㅣ", "ㅝ", "ㅜㅓ", "ㅞ", "ㅜㅔ", "ㅟ", "ㅜㅣ", "ㅢ", "ㅡㅣ"};
    /**
     * SPLIT (compound to parts) is used when encoding and JOIN (parts to compound) when
     * assembling. Each pair is unique on both sides, so the two maps are exact inverses.
     */
    private static final Map<String, String> SPLIT = new HashMap<>(), JOIN = new HashMap<>();

    // Symbols read inside a letter besides the user's own: written and spoken dits and dahs.
    private static final String[] DITS = {"dit", "di-", "di", "·", ".", "돈"};
    /**
     * Within each list, a longer spelling comes before any spelling that is its prefix, such as
     * "dah-" before "dah" and "dit" before "di", because code() takes the first match.
     */
    private static final String[] DAHS = {"dah-", "dah", "–", "-", "스", "쓰", "쯔"};

    static {
        for (String[] table : TABLES)
            for (int i = 0; i < table.length; i += 2) CODES.putIfAbsent(table[i], table[i + 1]);
        for (int i = 0; i < COMMON.length; i += 2) CODES.putIfAbsent(COMMON[i], COMMON[i + 1]);
        for (int l = 0; l < LANGUAGES.length; l++) {
            Map<String, String> letters = new HashMap<>();
            for (String[] table : new String[][]{TABLES[l], COMMON})
                for (int i = 0; i < table.length; i += 2) letters.putIfAbsent(table[i + 1], table[i]);
            LETTERS.put(LANGUAGES[l], letters);
        }
        for (int i = 0; i < JAMO_PARTS.length; i += 2) {
            SPLIT.put(JAMO_PARTS[i], JAMO_PARTS[i + 1]);
            JOIN.put(JAMO_PARTS[i + 1], JAMO_PARTS[i]);
        }
    }

    /** Text to Morse in the user's dit and dah symbols; a character with no code is kept as it is. */
    public static String encode(String text, String dit, String dah) {
        StringBuilder out = new StringBuilder();
        boolean letterBefore = false;
        // Words are runs of non-whitespace. An empty or all-space text gives a single empty word,
        // which is skipped, so the result is "".
        for (String word : text.trim().split("\\s+")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(WORD_GAP);
            // letterBefore is reset for each word, so a word's first letter gets no letter gap
            // before it, and the word gap goes only between words.
            letterBefore = false;
            for (String letter : letters(word)) {
                if (letterBefore) out.append(LETTER_GAP);
                String code = CODES.get(letter);
                // A character with no code, such as an emoji, is copied as it is, with no trailing
                // space. It still counts as a letter when placing gaps.
                if (code == null) out.append(letter);
                else for (char symbol : code.toCharArray()) out.append(symbol == '.' ? dit : dah).append(' ');
                letterBefore = true;
            }
        }
        // Only trailing ASCII spaces are trimmed, so the example ends "· · ·" while the U+3000
        // gaps inside it stay.
        return out.toString().replaceAll(" +$", "");
    }

    // The letters that Morse sends for a word: jamo for Korean, kana and marks for Japanese.
    private static List<String> letters(String word) {
        List<String> letters = new ArrayList<>();
        // The loop steps by code point, so a surrogate pair advances two chars. c is only the
        // first char, and every range below lies under the surrogates, so surrogate pairs reach
        // the last branch.
        for (int i = 0; i < word.length(); i += Character.charCount(word.codePointAt(i))) {
            char c = word.charAt(i);
            String part;
            // Hangul syllables U+AC00–U+D7A3 are split arithmetically. s / 588 picks the initial
            // (588 = 21 medials × 28 finals), s % 588 / 28 picks the medial, and s % 28 picks the
            // final. For 각 (U+AC01), s = 1 gives ㄱ, ㅏ and FINALS[1], which is ㄱ.
            if (c >= 0xAC00 && c <= 0xD7A3) {
                int s = c - 0xAC00;
                part = "" + INITIALS.charAt(s / 588) + MEDIALS.charAt(s % 588 / 28) + FINALS.charAt(s % 28);
            } else if (c >= 0x3041 && c <= 0x3096) {
                part = Normalizer.normalize(String.valueOf((char) (c + 0x60)), Normalizer.Form.NFD);
            } else if (c >= 0x30A1 && c <= 0x30FA || c >= 0x0370 && c <= 0x03FF) {
                part = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            } else {
                part = new String(Character.toChars(word.codePointAt(i)));
            }
            for (int k = 0; k < part.length(); k++) {
                // Upper case matches the Latin and Greek table keys. The combining voicing marks
                // become the spacing marks U+309B and U+309C, which WABUN has codes for.
                String p = String.valueOf(Character.toUpperCase(part.charAt(k)))
                        .replace('\u3099', '\u309B').replace('\u309A', '\u309C');
                // Skips the empty final (the space) and any combining diacritic in U+0300–U+036F.
                if (p.equals(" ") || p.charAt(0) >= 0x0300 && p.charAt(0) <= 0x036F) continue;
                // A high surrogate takes its low surrogate with it as one letter, and ++k skips
                // the low half in this loop.
                if (Character.isHighSurrogate(part.charAt(k))) p = part.substring(k, ++k + 1);
                // Compound jamo go out as their parts: 꽉 gives ㄲ ㅘ ㄱ, which is sent as ㄱ ㄱ ㅗ ㅏ ㄱ.
                String jamo = SPLIT.get(p);
                if (jamo != null) for (char j : jamo.toCharArray()) letters.add(String.valueOf(j));
                else letters.add(p);
            }
        }
        return letters;
    }

    /** Morse to text in the alphabet of language; a letter that decodes to nothing stays as typed. */
    public static String decode(String morse, String dit, String dah, String language,
                                MorseUtils.TranslationOptions options, String letterGap, String wordGap) {
        // A language with no map decodes with the English one.
        Map<String, String> table = LETTERS.containsKey(language) ? LETTERS.get(language) : LETTERS.get("en");
        StringBuilder out = new StringBuilder();
        // The flag is carried across words and starts as true, so the first letter of the message
        // counts as a sentence start.
        boolean sentenceStart = true;
        // Pattern.quote makes each gap a literal string, whatever regex characters it holds.
        for (String word : morse.split(Pattern.quote(wordGap))) {
            StringBuilder text = new StringBuilder();
            for (String letter : word.split(Pattern.quote(letterGap))) {
                // trim removes the space that follows each symbol. Empty pieces, such as those
                // left by extra gaps, are skipped.
                letter = letter.trim();
                if (letter.isEmpty()) continue;
                // A letter whose symbols are not all dits and dahs, or whose code is in no table,
                // is kept as typed, so plain text passes through unchanged.
                String code = code(letter, dit, dah);
                String c = code == null ? null : table.get(code);
                if (c == null) {
                    text.append(letter);
                    continue;
                }
                // Case applies only to letters. "upper" keeps the table's capitals, "smart" keeps
                // a capital only at a sentence start and lowers the rest, and any other setting
                // lowers every letter. '.-..' then '.' with "smart" gives "Le".
                if (Character.isLetter(c.charAt(0))) {
                    boolean upper = "upper".equals(options.englishCase)
                            || "smart".equals(options.englishCase) && sentenceStart;
                    c = upper ? c : c.toLowerCase();
                    sentenceStart = false;
                } else if (".!?".contains(c)) {
                    sentenceStart = true;
                }
                text.append(c);
            }
            // A word that decodes to nothing adds neither text nor a space.
            if (text.length() == 0) continue;
            if (out.length() > 0) out.append(' ');
            // Korean jamo are joined into syllables only when language is "kr" and assembleKorean
            // is set. Japanese always goes through kana(), which joins voicing marks and picks the
            // script.
            out.append(language.equals("kr") && options.assembleKorean ? assembleKorean(text.toString())
                    : language.equals("jp") ? kana(text.toString(), options.hiraganaJapanese) : text);
        }
        return out.toString();
    }

    // The dits and dahs of one letter as '.' and '-', or null when it holds anything else.
    private static String code(String letter, String dit, String dah) {
        StringBuilder code = new StringBuilder();
        int i = 0;
        next:
        while (i < letter.length()) {
            if (letter.charAt(i) == ' ') {
                i++;
                continue;
            }
            // The user's own dit and dah are checked first, so they win when they equal a listed
            // spelling: with dit "-", a '-' reads as a dit. Matching ignores case.
            String[][] groups = {{dit}, {dah}, DAHS, DITS};
            for (int g = 0; g < groups.length; g++) {
                for (String symbol : groups[g]) {
                    // An empty user symbol is passed over, because a zero-length region always
                    // matches and i would never advance.
                    if (!symbol.isEmpty() && letter.regionMatches(true, i, symbol, 0, symbol.length())) {
                        // Groups 0 and 3 are dits, and groups 1 and 2 are dahs. For example, "di
                        // dah" gives ".-".
                        code.append(g == 0 || g == 3 ? '.' : '-');
                        i += symbol.length();
                        continue next;
                    }
                }
            }
            // Any other character makes the whole letter non-Morse, and the method returns null.
            return null;
        }
        // A letter made only of spaces also gives null.
        return code.length() == 0 ? null : code.toString();
    }

    // Joins decoded jamo into syllables; a consonant before a vowel starts the next syllable.
    private static String assembleKorean(String jamo) {
        StringBuilder out = new StringBuilder();
        int i = 0, n = jamo.length();
        while (i < n) {
            // initial stays -1 unless a consonant followed by a vowel begins a syllable at i.
            // start is kept so the scan can fall back to it.
            int initial = -1, start = i;
            String c = String.valueOf(jamo.charAt(i));
            // A doubled consonant before a vowel, when JOIN turns the pair into a tense initial,
            // becomes a single initial: ㄱㄱㅏ gives 까.
            if (i + 2 < n && JOIN.containsKey(c + c) && INITIALS.contains(JOIN.get(c + c))
                    && isVowel(jamo.charAt(i + 2)) && jamo.charAt(i + 1) == jamo.charAt(i)) {
                initial = INITIALS.indexOf(JOIN.get(c + c));
                i += 2;
            } else if (i + 1 < n && INITIALS.indexOf(jamo.charAt(i)) >= 0 && isVowel(jamo.charAt(i + 1))) {
                initial = INITIALS.indexOf(jamo.charAt(i));
                i++;
            }
            // A jamo that starts no syllable, such as a lone vowel or consonant, is copied as it
            // is, and the scan moves one place on.
            if (initial < 0) {
                out.append(jamo.charAt(start));
                i = start + 1;
                continue;
            }
            String medial = String.valueOf(jamo.charAt(i++));
            // Two vowels that JOIN turns into a medial become one: ㅗㅏ gives ㅘ.
            if (i < n && JOIN.containsKey(medial + jamo.charAt(i)) && MEDIALS.contains(JOIN.get(medial + jamo.charAt(i))))
                medial = JOIN.get(medial + jamo.charAt(i++));
            int run = 0;
            while (i + run < n && FINALS.indexOf(jamo.charAt(i + run)) > 0) run++;
            // If a vowel follows the run, the run's last consonant starts the next syllable. ㄱㅏㄴㅏ
            // gives run 0 and so 가나, while ㄱㅏㄹㄱㅏ gives run 1 and so 갈가.
            if (i + run < n && isVowel(jamo.charAt(i + run))) run--;
            int fin = 0;
            // With two or more finals, a pair that JOIN turns into a compound final is taken
            // whole, so ㄷㅏㄹㄱ ends with ㄺ and gives 닭. Otherwise one final is taken, and the rest
            // start the next pass.
            String pair = run >= 2 ? JOIN.get(jamo.substring(i, i + 2)) : null;
            if (pair != null && FINALS.indexOf(pair) > 0) {
                fin = FINALS.indexOf(pair);
                i += 2;
            } else if (run >= 1) {
                fin = FINALS.indexOf(jamo.charAt(i++));
            }
            // This is Unicode's syllable formula: ㄱ (0), ㅏ (0) and no final (0) give U+AC00, which
            // is 가.
            out.append((char) (0xAC00 + (initial * 21 + MEDIALS.indexOf(medial)) * 28 + fin));
        }
        return out.toString();
    }

    private static boolean isVowel(char c) {
        return MEDIALS.indexOf(c) >= 0;
    }

    // Joins voiced and semi-voiced marks to their kana, in hiragana or katakana.
    private static String kana(String text, boolean hiragana) {
        // Spacing marks are turned into combining ones so that NFC can compose カ + ゛ into ガ. Any
        // marks NFC cannot attach are turned back into spacing form.
        String joined = Normalizer.normalize(text.replace('\u309B', '\u3099').replace('\u309C', '\u309A'),
                Normalizer.Form.NFC).replace('\u3099', '\u309B').replace('\u309A', '\u309C');
        if (!hiragana) return joined;
        StringBuilder out = new StringBuilder();
        // Katakana U+30A1–U+30F6 move down by 0x60 to hiragana, while ー, the marks and punctuation
        // are left alone.
        for (char c : joined.toCharArray()) out.append(c >= 0x30A1 && c <= 0x30F6 ? (char) (c - 0x60) : c);
        return out.toString();
    }
}
