/*
 * Deletes a photo through the API on a worker thread and shows any failure on the UI thread. On
 * success it either reloads the timeline through the given adapter or, when there is no adapter,
 * finishes the calling Activity with RESULT_OK.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.AndroidException;
import android.util.Log;

import com.calritia.photoshare.APIManager.APIManager;
import com.calritia.photoshare.adapter.TimelineAdapter;

import java.net.SocketTimeoutException;

import org.json.JSONArray;

public class DeletePhotoTask extends AsyncTask<String, Void, Boolean> {

    private Activity mContext;
    private TimelineAdapter adapter;

    public DeletePhotoTask(Activity context, TimelineAdapter adapter) {

        mContext = context;
        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected Boolean doInBackground(String... params) {

        try {
            // The first parameter goes to deletePhoto as is; the Activity serves both as context
            // and as the way to post messages back to the UI thread.
            APIManager.deletePhoto(Utils.getToken(mContext), params[0], Utils.getWeddingID(mContext.getBaseContext()));
        } catch (SocketTimeoutException e1) {
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("err", "TimeoutException");
                    Utils.showToast("Your internet connection is too slow. Try again", mContext.getBaseContext());
                }
            });
            return false;

        } catch (AndroidException e1) {
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Utils.errorDialog(mContext, e1.getMessage(), true, null);

                }
            });
            return false;
        } catch (Throwable e1) {
            mContext.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Utils.showToast("An error occured", mContext.getBaseContext());
                }
            });
            return false;
        }
        return true;

    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);

        if (result) {
            if (adapter != null) {
                // Empties the adapter's photos and resets its last photo id to 0, then starts its
                // GetTimelineTask with a fresh holder at position 12 and 0 as the second argument.
                adapter.setPhotos(new JSONArray());
                adapter.setLastphotoid(0);
                TimelineAdapter.ViewHolder holder = new TimelineAdapter.ViewHolder();
                holder.position = 12;
                adapter.new GetTimelineTask(holder, 0).execute();
            } else {
                mContext.setResult(Activity.RESULT_OK); // notify the calling activity
                mContext.finish();
            }
        }
    }


}
