// Small replacement for the maker's common_libs task base: an AsyncTask whose execute runs
// doInBackground off the UI thread.
package com.elvalia.common_libs;

import android.os.AsyncTask;

public abstract class MyAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
