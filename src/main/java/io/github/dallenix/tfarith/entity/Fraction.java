/*
 * Splits formula text into pieces, each with plain leading text and at most one fraction written
 * as {numerator|denominator}. parseContent cuts the string just after each template and builds one
 * Fraction per cut, and the constructor runs parse to separate the prefix from the two parts.
 * Fields default to empty strings, so a piece that fails to parse still returns usable values.
 */
package io.github.dallenix.tfarith.entity;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 分数
 */

public class Fraction {
    private String content = "";//原始内容
    private String denominator = "";//分母
    private String numerator = "";//分子
    private String prefix = "";//前缀内容

    public Fraction(String content) {
        try {
            if (TextUtils.isEmpty(content)){
                return;
            }
            this.content = content;
            parse(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解析模板{x|y} 如 5/2应该以 {5|2}这样输入
     */
    private void parse(String content){
        // Until a valid template is found the whole input counts as prefix, so text like "=x"
        // keeps numerator and denominator empty.
        this.prefix = content;
        int idxLeftCurlyBracket = content.indexOf("{");
        int idxSeparator = content.indexOf("|");
        int idxRightCurlyBracket = content.indexOf("}");
        // Only the first "{", "|" and "}" are used, and they must appear in that order.
        if (idxLeftCurlyBracket<0
                ||idxSeparator<=idxLeftCurlyBracket
                ||idxRightCurlyBracket<=idxSeparator){
            return;
        }

        if (idxLeftCurlyBracket==0){
            prefix="";
        }else{
            prefix = content.substring(0,idxLeftCurlyBracket);
        }
        // The pre-increment steps past "{" before slicing; for "ab{5|2}" this gives prefix "ab",
        // numerator "5" and denominator "2".
        if (idxSeparator==++idxLeftCurlyBracket){
            numerator = "";
        }else{
            numerator = content.substring(idxLeftCurlyBracket,idxSeparator);
        }
        if (idxRightCurlyBracket==++idxSeparator){
            denominator="";
        }else{
            denominator = content.substring(idxSeparator,idxRightCurlyBracket);
        }
    }

    /**
     * 匹配"{...}"的正则 会有剩余字符输出(非{...})，将未解析的字符串封装为Fraction对象传给Fraction的Prefix属性
     */
    public static ArrayList<Fraction> parseContent(String content){
        ArrayList<Fraction> fraList = new ArrayList<>();
        try {
            int idxLast = 0;
            // Either side of "|" may be empty, as in "{|2}". Each match takes the text before it,
            // so that text becomes the match's prefix.
            Pattern p = Pattern.compile("\\{.*?\\|.*?\\}");
            Matcher m = p.matcher(content);
            // For "1+{5|2}=x" the one match gives the piece "1+{5|2}", and "=x" is added after the
            // loop as a prefix-only piece; an empty string yields an empty list.
            while (m.find()){
                String str = content.substring(idxLast,m.end());
                Fraction fraction = new Fraction(str);
                fraList.add(fraction);
                idxLast = m.end();
            }
            if (idxLast<content.length()){
                Fraction fraction = new Fraction(content.substring(idxLast));
                fraList.add(fraction);
            }
        } catch (Exception e) {
            // A null content ends up here because matcher rejects null, and it produces one
            // Fraction whose fields are all empty.
            e.printStackTrace();
            fraList.add(new Fraction(content));
        }
        return fraList;
    }

    public String getContent() {
        return content;
    }

    public String getDenominator() {
        return denominator;
    }

    public String getNumerator() {
        return numerator;
    }

    public String getPrefix() {
        return prefix;
    }
}
