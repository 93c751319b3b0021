/*
 * Scores how closely a keyword matches a string, where a lower value means a closer match, and
 * reuses instances from a synchronized free list. calcMatch takes an instance from obtain, fills
 * matchValue and matchString, and returns it. Callers read those two fields and then call recycle,
 * which clears them and pushes the instance back while fewer than 50 are pooled. matchTimeMs
 * totals the time spent in calcMatch across calls.
 */
package com.renlelia.qixin.search;

import java.util.Locale;

public class SearchMatcher {
    /**
     * Once 50 instances are pooled, further recycled instances are not kept and are left to the
     * garbage collector.
     */
    private static final int MAX_POOL_SIZE = 50;
    
    /**
     * Head of the singly linked free list; it is read and written only while holding sPoolSync.
     */
    private static SearchMatcher sPool;
    private static final Object sPoolSync = new Object();
    private static int sPoolSize = 0;
    
    /**
     * -1 marks "no candidate yet", and calcMatch relies on that to accept the first scored part.
     */
    float matchValue = -1;
    String matchString = null;
    
    private SearchMatcher next;
    
    private SearchMatcher() {
        
    }

    /**
     * Pops the list head when the pool has one; otherwise it allocates a new instance.
     */
    public static SearchMatcher obtain() {
        synchronized(sPoolSync) {
            if(sPool != null) {
                SearchMatcher m = sPool;
                sPool = m.next;
                m.next = null;
                sPoolSize--;
                return m;
            }
        }
        return new SearchMatcher();
    }
    
    public void recycle() {
        clearForRecycle();

        synchronized(sPoolSync) {
            if(sPoolSize < MAX_POOL_SIZE) {
                next = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }
    
    private void clearForRecycle() {
        matchValue = -1;
        matchString = null;
    }
    
    /**
     * calcMatch only adds to this total; it never resets it.
     */
    public static long matchTimeMs = 0l;
    
    /**
     * For each part: an exact match scores 0 and stops the loop. A prefix match adds the trailing
     * chars weighted 0.1, 0.01 and so on. An interior match adds the leading chars weighted 10,
     * 100 and so on, working outward from the keyword, plus the trailing chars. For example, "123"
     * against "12" gives '3'(51)×0.1 = 5.1, while "a12" gives 'a'(97)×10 = 970, so the prefix
     * match ranks first.
     */
    public static SearchMatcher calcMatch(String srcStr, String keywords, boolean split, String spilter) {
        long time = System.currentTimeMillis();
        SearchMatcher match = SearchMatcher.obtain();
        // Locale.ENGLISH keeps case mapping independent of the device locale, so letters such as
        // 'I' always lower to 'i'.
        srcStr = srcStr.toLowerCase(Locale.ENGLISH); //强制小写
        keywords = keywords.toLowerCase(Locale.ENGLISH); //强制小写
        
        String[] srcList; //以分隔符分开的若干源字符串
        if(split) {
            // String.split takes a regular expression and drops trailing empty parts, so "1;2;"
            // yields two parts.
            srcList = srcStr.split(spilter);
        }else {
            srcList = new String[]{ srcStr };
        }
        
        int keyWordsLen = keywords.length();
        int len = srcList.length;
        String src;
        for(int i=0; i<len; i++) {
            src = srcList[i]; //获取分割后的字符串
            
            // 0 is the lowest possible score, because every weight and char code is non-negative,
            // so no later part can beat it.
            if(src.equals(keywords)) { //直接找到完全相等的
                match.matchValue = 0f;
                match.matchString = src;
                break;
            }
            
            float value = 0; //匹配度，值越小越接近
            float weight = 1;
            int index = src.indexOf(keywords); //匹配位置
            if(index > 0) { //非前缀匹配
                char[] charArr = src.substring(0, index).toCharArray(); //截取关键字之前的字符，转char数组
                int tmp_len = charArr.length;
                // The weight grows tenfold for each char further from the keyword, so a long
                // prefix overflows the float to infinity within a few dozen chars.
                for(int j=tmp_len-1; j>=0; j--) { //关键字之前的字符，离关键字越远权重越大
                    char c = charArr[j];
                    weight *= 10;
                    value += (int)c * weight;
                }
                // Clamping to the float just below MAX_VALUE keeps any interior match ranked ahead
                // of a part that lacks the keyword.
                value = Math.min(value, Math.nextAfter(Float.MAX_VALUE, 0)); //保持低于未找到时的匹配值
                
                weight = 1; //重置
                for(char c : src.substring(index+keyWordsLen).toCharArray()) { //关键字之后的字符，按码值递减加权
                    weight /= 10;
                    value += (int)c * weight;
                }
            }else if(index == 0) { //前缀匹配
                weight = 1;
                for(char c : src.substring(index+keyWordsLen).toCharArray()) { //关键字之后的字符，按码值递减加权
                    weight /= 10;
                    value += (int)c * weight;
                }
            }else { //未找到，则匹配值为无限大
                // This happens only for a part that lacks the keyword even when the whole string
                // contains it, for example one side of a ";".
                value = Float.MAX_VALUE;
            }
            
            // Only a strictly smaller score replaces the current one, so on a tie the earlier part
            // is kept.
            if(match.matchValue == -1 || match.matchValue > value) { //所有分割后的字符串匹配值，取其中最小的字符串进行比较
                match.matchValue = value;
                match.matchString = src;
            }
        }
        
        matchTimeMs += (System.currentTimeMillis() - time);
        return match;
    }
    
}
