/*
 * Loads the word list once per process through getInstance, lowercasing and trimming each line,
 * and remembers the longest word's length. judgeKeyWords then tries every substring of the
 * lowercased text, up to that length, against the set, so matches may overlap and each found word
 * is returned once.
 */
package com.elmeto.ipdvhero.account;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * 敏感词过滤: holds the word list of assets/sensitive_words.txt (one word a line) and finds
 * those words in a text, ignoring letter case.
 */
public class SensitivewordFilter {

    private static SensitivewordFilter sInstance;

    private final Set<String> mWords = new HashSet<>();
    private int mMaxLength;

    private SensitivewordFilter(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("sensitive_words.txt"), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Locale.ROOT lowercasing here and in judgeKeyWords keeps both sides comparable
                // whatever the phone's language; blank lines are skipped.
                String word = line.trim().toLowerCase(Locale.ROOT);
                if (!word.isEmpty()) {
                    mWords.add(word);
                    mMaxLength = Math.max(mMaxLength, word.length());
                }
            }
        } catch (IOException e) {
            // A missing or unreadable asset fails construction, so getInstance throws and
            // sInstance stays null.
            throw new IllegalStateException("sensitive word list missing", e);
        }
    }

    public static synchronized SensitivewordFilter getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SensitivewordFilter(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * 返回文本中出现的敏感词, 没有时为空集合
     */
    public static Set<String> judgeKeyWords(SensitivewordFilter filter, String txt) {
        Set<String> found = new HashSet<>();
        if (txt == null) {
            return found;
        }
        String text = txt.toLowerCase(Locale.ROOT);
        for (int i = 0; i < text.length(); i++) {
            // For "xabc" with the words "ab" and "abc" (mMaxLength 3), i = 1 yields "ab" and
            // "abc"; an empty list leaves mMaxLength 0 and finds nothing.
            for (int end = i + 1; end <= Math.min(text.length(), i + filter.mMaxLength); end++) {
                String part = text.substring(i, end);
                if (filter.mWords.contains(part)) {
                    found.add(part);
                }
            }
        }
        return found;
    }
}
