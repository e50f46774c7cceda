/*
 * Static helpers for the app: regex pattern sets and a scorer that rates how densely they match a
 * string, view fade-ins and one-shot frame animations, dp-to-pixel and average math, regex
 * escaping, and an MD5 hex digest. The order of each pattern array sets the weight the scorer
 * gives its matches.
 */
package com.dorderen.translator.jinh;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MorseUtils {
    public static final Pattern[] morsePatterns;
    public static final Pattern[] spacePatterns;

    static {
        // Order matters: computeMatchPercent weights a match by its index plus one, so whitespace
        // counts 1 and the dah- pattern counts 4.
        morsePatterns = new Pattern[]{Pattern.compile("\\s"), Pattern.compile("[Dd]i"), Pattern.compile("[Dd]i-|[Dd]it|[Dd]ah"), Pattern.compile("[Dd]ah-")};
        // One pattern only, so each match of the four listed characters or of whitespace scores 1.
        spacePatterns = new Pattern[]{Pattern.compile("\ub3c8|\uc2a4|\uc4f0|\ucbd4|\\s")};
    }

    public static class AnimationHelper {
        public void fadeIn(View... views) {
            for (View view : views) {
                view.setVisibility(View.VISIBLE);
                // Alpha is reset to 0 first so the fade always starts from transparent, even on an
                // already visible view; the animator keeps its default duration.
                view.setAlpha(0.0f);
                view.animate()
                        .alpha(1.0f);
            }
        }

        public void fadeInWithDuration(int duration, View... views) {
            for (View view : views) {
                view.setVisibility(View.VISIBLE);
                view.setAlpha(0.0f);
                view.animate()
                        .alpha(1.0f)
                        .setDuration(duration);
            }
        }

        public void startMenuIconAnimation(MenuItem menuItem, int drawableResId) {
            menuItem.setIcon(drawableResId);
            // The cast throws ClassCastException unless the resource is an AnimationDrawable;
            // one-shot stops on the last frame instead of looping.
            AnimationDrawable animatedVectorDrawable = (AnimationDrawable) menuItem.getIcon();
            animatedVectorDrawable.setOneShot(true);
            animatedVectorDrawable.start();
        }

        public void setIconResource(View imageView, int drawableResId) {
            ((ImageView) imageView).setImageResource(drawableResId);
        }

        public void startImageAnimation(View imageView, int drawableResId) {
            setIconResource(imageView, drawableResId);
            AnimationDrawable animatedVectorDrawable = (AnimationDrawable) ((ImageView) imageView).getDrawable();
            animatedVectorDrawable.setOneShot(true);
            animatedVectorDrawable.start();
        }
    }

    public static float average(float[] data) {
        float sum = 0;
        for (float d : data) {
            sum += d;
        }
        // An empty array gives 0/0, which for floats is NaN rather than an exception.
        return sum / data.length;
    }

    public static int dpToPx(int dp, Context context) {
        // Scales by horizontal dpi over 160, so with xdpi 320, 10 dp becomes 20 px.
        float toPixels = context.getResources().getDisplayMetrics().xdpi / 160f;
        return Math.round((float) dp * toPixels);
    }

    // Each match scores by its pattern's position (1..4); the total is scaled per 100 characters.
    public static int computeMatchPercent(String target, Pattern[] patternArr) {
        int matchValue = 0;
        for (int index = 0; index < patternArr.length; index++) {
            Pattern regex = patternArr[index];
            Matcher matcher = regex.matcher(target);
            int offset = 0;
            // find(offset) resets the matcher and searches from the end of the previous match, so
            // matches never overlap.
            while (matcher.find(offset)) {
                switch (index + 1) {
                    case 1:
                        matchValue += 1;
                        break;
                    case 2:
                        matchValue += 2;
                        break;
                    case 3:
                        matchValue += 3;
                        break;
                    case 4:
                        matchValue += 4;
                        break;
                }
                offset = matcher.end();
            }
        }
        // Integer math: for "di dah" with morsePatterns, the space scores 1, "di" 2 and "dah" 3,
        // so 6 * 100 / 6 = 100; results can exceed 100, and an empty target throws
        // ArithmeticException.
        return matchValue * 100 / target.length();
    }

    public static String escapeRegexChar(String str) {
        // Only these four single-character strings get a backslash; other regex metacharacters
        // pass through unchanged.
        if (str.equals("*") || str.equals(".") || str.equals("\\") || str.equals("|")) {
            str = "\\" + str;
        }
        return str;
    }

    // The MD5 of text as 32 upper-case hex digits, the form of MainActivity.testDeviceIds.
    public static String hash(String text) {
        try {
            // String.valueOf turns a null text into "null" before hashing; getBytes uses the
            // platform default charset.
            byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(text).getBytes());
            // Sign 1 keeps the digest positive, and %032X pads leading zeros back to 32 digits.
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String joinWords(String[] words) {
        return String.join("", words);
    }

    public static class TranslationOptions {
        boolean assembleKorean;
        boolean hiraganaJapanese;
        String englishCase;

        TranslationOptions() {
        }
    }
}
