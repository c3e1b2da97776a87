/*
 * Wraps a Twitter session object for one Activity and posts through twitter4j. authorize opens the
 * login dialog only when the session is not valid, and otherwise reports completion at once. post
 * and shareImageTwitter each build a new twitter4j client from the consumer key pair plus the
 * access and secret tokens held by mTwitter, so they depend on tokens already stored there by
 * authorize. logout clears both tokens on that same object.
 */
package com.calritia.photoshare.util;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.sugree.twitter.DialogError;
import com.sugree.twitter.Twitter;
import com.sugree.twitter.TwitterError;
import com.calritia.photoshare.R;

import java.io.File;

import twitter4j.Status;
import twitter4j.StatusUpdate;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterHelper {

    /**
     * Holds the access token and secret token that post and shareImageTwitter read each time they
     * build a client.
     */
    private Twitter mTwitter;
    private Activity mContext;
    private final String consumer_key = "YOUR_TWITTER_CONSUMER_KEY";
    private final String consumer_secret_key = "YOUR_TWITTER_CONSUMER_SECRET";



    public TwitterHelper( Activity context) {
        mContext = context;
        mTwitter = new Twitter(R.drawable.heart_icon);
    }

    public boolean isValidSession(){
        return mTwitter.isSessionValid();
    }

    /**
     * Sets both tokens to null on the shared session object, so later calls to post and
     * shareImageTwitter build their clients with null tokens.
     */
    public void logout(){
        mTwitter.setAccessToken(null);
        mTwitter.setSecretToken(null);
    }

    /**
     * Every callback is forwarded only when dialogListener is non-null, so callers may pass null
     * to authorize without being told the result.
     */
    public void authorize(final Twitter.DialogListener dialogListener) {
        if(!mTwitter.isSessionValid()) {
            mTwitter.authorize(mContext, new Handler(), consumer_key, consumer_secret_key,
                    new Twitter.DialogListener() {

                        @Override
                        public void onComplete(Bundle values) {
                            Log.d("TWITTER", ""+values);
                            if(dialogListener != null)
                                dialogListener.onComplete(values);
                        }

                        @Override
                        public void onTwitterError(TwitterError e) {
                            if(dialogListener != null)
                                dialogListener.onTwitterError(e);
                        }

                        @Override
                        public void onError(DialogError e) {
                            if(dialogListener != null)
                                dialogListener.onError(e);
                        }

                        @Override
                        public void onCancel() {
                            if(dialogListener != null)
                                dialogListener.onCancel();
                        }

                    });
        } else {
            // When the session is already valid, no dialog is shown and onComplete gets a null
            // Bundle, so listeners must not expect values in this case.
            if(dialogListener != null)
                dialogListener.onComplete(null);
        }
    }

    /**
     * Returns true only when the session is valid and the returned status has an id above zero. An
     * invalid session or a TwitterException gives false; the exception is printed and not
     * rethrown.
     */
    public  boolean post(String message){
        boolean success = false;
        if(mTwitter.isSessionValid()) {
                // A fresh configuration and client are built on every call, so token changes on
                // mTwitter take effect on the next post.
                ConfigurationBuilder cb = new ConfigurationBuilder();
                cb.setDebugEnabled(false)
                        .setOAuthConsumerKey(consumer_key)
                        .setOAuthConsumerSecret(consumer_secret_key)
                        .setOAuthAccessToken(mTwitter.getAccessToken())
                        .setOAuthAccessTokenSecret(mTwitter.getSecretToken());
                TwitterFactory tf = new TwitterFactory(cb.build());
                twitter4j.Twitter t = tf.getInstance();
                try {
                    Status status = t.updateStatus(message);
                    if(status.getId() > 0)
                        success = true;

                } catch (TwitterException te) {
                    te.printStackTrace();
                }
        }
        return success;
    }


    /**
     * Does not check the session first. A TwitterException from updateStatus is printed here and
     * passed on to the caller.
     */
    public void shareImageTwitter(String statusMessage, File file) throws TwitterException {

        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setDebugEnabled(false)
                .setOAuthConsumerKey(consumer_key)
                .setOAuthConsumerSecret(consumer_secret_key)
                .setOAuthAccessToken(mTwitter.getAccessToken())
                .setOAuthAccessTokenSecret(mTwitter.getSecretToken());
        TwitterFactory tf = new TwitterFactory(cb.build());
        twitter4j.Twitter twitter = tf.getInstance();
        try {
            StatusUpdate status = new StatusUpdate(statusMessage);
            // The file is attached as media to this single status update, so text and image go out
            // in one request.
            status.setMedia(file);
            twitter.updateStatus(status);
        } catch (TwitterException te) {
            te.printStackTrace();
            throw te;
        }
    }

}
