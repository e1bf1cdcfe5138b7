package com.pridetix.dj.kemarin.seventen;

import android.os.AsyncTask;

/**
 * Common base of the track info loaders, so a screen can hold whichever one runs and cancel it.
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
