package com.cyrovio.mailapp.mailapi.data;

/**
 * One start-page picture: where to download it and the MD5 that names its cached file.
 */
public class StartFigureInfo {
    public String ImageUrl;
    public String MD5;
}
