/*
 * Sends a love toggle to the API in the background. Only if that call throws nothing does it flip
 * the button's selected state, move the shown count by one and report the new count through
 * RefreshJSON.
 */
package com.calritia.photoshare.util;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Button;
import android.widget.TextView;

import com.calritia.photoshare.APIManager.APIManager;

public class ChangeLoveTask extends AsyncTask<String, Void, Boolean> {

    private Context mContext;
    private Button holder;
    private TextView loves;
    private RefreshJSON refreshJson;

    public ChangeLoveTask(RefreshJSON refreshJSON, Button holder, Context mContext, TextView loves) {
        this.holder = holder;

        this.mContext = mContext;

        this.loves = loves;
        this.refreshJson = refreshJSON;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // params[0] and params[1] are passed on unchanged; any Throwable counts as failure and
            // leaves the UI untouched.
            APIManager.changeLove(Utils.getToken(mContext), params[0], params[1], Utils.getWeddingID(mContext));
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (result) {

            // Unselected goes to selected with count +1 and flag 1 (4 becomes 5); selected goes
            // back with -1 and flag 0. The TextView must hold a plain integer for parseInt.
            if (!holder.isSelected()) {
                holder.setSelected(true);
                loves.setText("" + (Integer.parseInt(loves.getText().toString()) + 1));
                refreshJson.refresh(Integer.parseInt(loves.getText().toString()),1);
            } else {
                holder.setSelected(false);
                loves.setText("" + (Integer.parseInt(loves.getText().toString()) - 1));
                refreshJson.refresh(Integer.parseInt(loves.getText().toString()),0);
            }
        }


    }

    public interface RefreshJSON {
        public void refresh(int count,int liked);
    }


}
