/*
 * Wraps a list of per-item count records under videos.
 */
package com.belratro.io.model;

import java.util.List;

public class CountsHolder {
    public List<ItemCountHolder> videos;
}
