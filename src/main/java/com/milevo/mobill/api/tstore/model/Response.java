/*
 * Top-level wrapper around one Result; Gson skips any other key of the answer, such as its method
 * name.
 */
package com.milevo.mobill.api.tstore.model;

/**
 * The T store plug-in's answer, read with Gson.
 */
public class Response {

    private Result result;

    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "Response{result=" + result + "}";
    }
}
