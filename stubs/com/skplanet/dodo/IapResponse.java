/*
 * Stand-in for the T store billing plug-in's response (com.skplanet.dodo.IapResponse), which
 * cannot be had here: the JSON text that IapPlugin answers.
 */
package com.skplanet.dodo;

import java.nio.charset.StandardCharsets;

public class IapResponse {

    private final String content;

    IapResponse(String content) {
        this.content = content;
    }

    public int getContentLength() {
        return content.getBytes(StandardCharsets.UTF_8).length;
    }

    public String getContentToString() {
        return content;
    }
}
