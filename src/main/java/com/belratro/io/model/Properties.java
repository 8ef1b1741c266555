/*
 * Type and url pair with the same shape as Api.
 */
package com.belratro.io.model;

public class Properties {
    public String type;
    public String url;
}
