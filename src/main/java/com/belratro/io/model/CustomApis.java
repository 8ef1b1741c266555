/*
 * API entry list that Config.buildConfig copies into propMap.
 */
package com.belratro.io.model;

import java.util.List;

public class CustomApis {
    public List<Api> api;
}
