/*
 * Plain data holder for one preference row: title, summary, option strings, and enabled and
 * checked flags, all public and filled by the package-private constructor.
 */
package com.cyronia.amblyopia;

public class PreferenceItem {

    public String title;
    public String summary;
    public String[] items;
    public boolean enabled;
    public boolean checked;

    PreferenceItem(String title, String summary, String[] items, boolean enabled, boolean checked) {
        this.title = title;
        this.summary = summary;
        this.items = items;
        this.enabled = enabled;
        this.checked = checked;
    }
}
