package com.melvarex.viewer.core;

/**
 * The viewer's AsyncTask: the framework class, kept under the viewer's package.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
