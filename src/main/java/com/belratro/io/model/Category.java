package com.belratro.io.model;

/**
 * One category of the categories list: name, colour ("#RRGGBB"), icon URL and its video and loop
 * counts; checked marks it chosen in a filter.
 */
public class Category {
    public String category_id;
    public String name;
    public String color;
    public String icon;
    public long vixes;
    public long loop;
    public boolean checked;

    public boolean isChecked() {
        return checked;
    }
}
