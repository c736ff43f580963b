/*
 * Stand-in for the Easemob chat SDK's com.easemob.util.HanziToPinyin: splits a text into one token
 * per character, a Chinese character's target being its pinyin in capitals (from pinyin4j),
 * any other character's target the character itself.
 */
package com.easemob.util;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;

public class HanziToPinyin {

    public static class Token {
        public String source;
        public String target;

        Token(String source, String target) {
            this.source = source;
            this.target = target;
        }
    }

    private static final HanziToPinyin instance = new HanziToPinyin();

    public static HanziToPinyin getInstance() {
        return instance;
    }

    public ArrayList<Token> get(String input) {
        ArrayList<Token> tokens = new ArrayList<Token>();
        for (char c : input.toCharArray()) {
            String source = String.valueOf(c);
            String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c);
            if (pinyin == null || pinyin.length == 0) {
                tokens.add(new Token(source, source));
            } else {
                tokens.add(new Token(source, pinyin[0].replaceAll("[0-9]", "").toUpperCase()));
            }
        }
        return tokens;
    }
}
