/*
 * Paged category response holding a total count and the category list.
 */
package com.belratro.io.model;

import java.util.List;

public class Categories {
    public int total;
    public List<Category> results;
}
