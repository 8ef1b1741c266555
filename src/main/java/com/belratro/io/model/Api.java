/*
 * One endpoint entry; Config.buildConfig maps its type key to its url.
 */
package com.belratro.io.model;

public class Api {
    public String type;
    public String url;
}
