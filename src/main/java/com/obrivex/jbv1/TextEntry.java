/*
 * Holds a text entry's title, URL, category and code, plus optional tag and alias arrays, in final
 * fields.
 */
package com.obrivex.jbv1;

public class TextEntry {

    final String title;
    final String url;
    final String category;
    final String code;
    final String[] tags;
    final String[] aliases;

    public TextEntry(String title, String url, String category, String code, String[] tags, String[] aliases) {
        this.title = title;
        this.url = url;
        this.category = category;
        this.code = code;
        this.tags = tags;
        this.aliases = aliases;
    }

    /**
     * Leaves tags and aliases null, so readers must check for null.
     */
    public TextEntry(String title, String url, String category, String code) {
        this.title = title;
        this.url = url;
        this.category = category;
        this.code = code;
        this.tags = null;
        this.aliases = null;
    }
}
