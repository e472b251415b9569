/*
 * Posts a message to the user's Facebook stream through the Facebook Android SDK.
 * loginAndUpdateFacebook stores the text, then either opens the stream.publish dialog straight
 * away or first runs authorization, whose successful completion opens the same dialog. When that
 * dialog returns a post ID, the post is requested through the async runner. Failures from that
 * request or from either dialog raise an alert built on NNActivity.getLastSelected(). The pending
 * text sits in one field, so a second call before login finishes replaces the message that will be
 * offered.
 */
package com.cyvivik.WhatsForDinner.support;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.cyvivik.WhatsForDinner.NNActivity;
import com.cyvivik.WhatsForDinner.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

////////////////////////////////////////////////////////////
/**
 * FacebookPoster class
 */
public class FacebookPoster
{
    private Context mContext;
    private String  mAppID;
    /**
     * Holds the message between the login step and the publish dialog.
     */
    private String  mText="";
    private Facebook mFacebook;
    private AsyncFacebookRunner mAsyncRunner;
    
    //---------------------------------------------------------------------

    private static final String[] PERMISSIONS =   new String[] {"publish_stream", "read_stream", "offline_access"};

    ////////////////////////////////////////////////////////////

    public FacebookPoster(Context c)
    {
        mContext=c;

        mFacebook=new Facebook();
        mAsyncRunner=new AsyncFacebookRunner(mFacebook);

        // The app ID comes from a string resource and is passed to authorize on each login.
        mAppID = mContext.getResources().getString(R.string.facebook_app_id);
    }

    //---------------------------------------------------------------------

    ////////////////////////////////////////////////////////////

    public void loginAndUpdateFacebook(String msg)
    {
        mText=msg;
        
        // A valid session skips the login dialog.
        if(!mFacebook.isSessionValid())
            loginToFacebook();
        else
            updateFacebook();
    }

    ////////////////////////////////////////////////////////////

    //facebook
    private void loginToFacebook()
    {
        mFacebook.authorize(mContext, mAppID,  PERMISSIONS, new LoginDialogListener());
    }

    ////////////////////////////////////////////////////////////

    private void updateFacebook()
    {
        Bundle parameters = new Bundle();
        
        parameters.putString("message", mText);
        // The dialog shows the stored message for the user to publish, and its result goes to
        // PostIDDialogListener.
        mFacebook.dialog(mContext, "stream.publish", parameters, new PostIDDialogListener());
    }

    //---------------------------------------------------------------------

    ////////////////////////////////////////////////////////////

    private class LogoutRequestListener implements AsyncFacebookRunner.RequestListener
    {
        @Override
        public void onComplete(String response) {}

        @Override
        public void onIOException(IOException e) {}

        @Override
        public void onFileNotFoundException(FileNotFoundException e) {}

        @Override
        public void onMalformedURLException(MalformedURLException e) {}

        @Override
        public void onFacebookError(FacebookError e) {}
    }

    ////////////////////////////////////////////////////////////

    private final class LoginDialogListener implements Facebook.DialogListener
    {
        @Override
        public void onComplete(Bundle values)
        {
            // A successful login continues straight into the publish step with the text stored
            // earlier.
            updateFacebook();
        }

        @Override
        public void onFacebookError(FacebookError error) {
            // Facebook errors during login show the auth-failure alert, dialog errors show the
            // network alert, and cancelling does nothing.
            showLoginError();
        }
        
        @Override
        public void onError(DialogError error) {
        	showGeneralError();
        }

        @Override
        public void onCancel() {}
    }

    ////////////////////////////////////////////////////////////

    public class PostIDDialogListener implements Facebook.DialogListener
    {
        @Override
        public void onComplete(Bundle values)
        {
            // A missing post_id means nothing was published, so no follow-up request is made.
            final String postId = values.getString("post_id");

            if (postId != null)
            {
                Log.i("Facebook-Example", "Dialog Success! post_id=" + postId);
                // The post is requested by its ID. Only failures of this request produce an alert;
                // a successful response is ignored.
                mAsyncRunner.request(postId, new PostListener());
            }
            else
                Log.i("Facebook-Example", "No wall post made");
        }

        @Override
        public void onFacebookError(FacebookError error) {
            showGeneralError();
        }
        
        @Override
        public void onError(DialogError error) {
        	showGeneralError();
        }
        
        @Override
        public void onCancel() {
        	
        }

  }

    ////////////////////////////////////////////////////////////

    public class PostListener implements AsyncFacebookRunner.RequestListener
    {

        public void onIOException(IOException e)
        {
            showGeneralError();
        }

        public void onFileNotFoundException(FileNotFoundException e)
        {
            showGeneralError();
        }

        public void onMalformedURLException(MalformedURLException e)
        {
            showGeneralError();
        }

        public void onFacebookError(FacebookError e)
        {
            showGeneralError();
        }

        public void onComplete(final String response)
        {

        }

    }

    //---------------------------------------------------------------------

    ////////////////////////////////////////////////////////////

    private void showGeneralError()
    {
        // Both alerts use the last selected activity as their window and offer only an OK button,
        // which dismisses them.
        AlertDialog.Builder dlg=(new AlertDialog.Builder( NNActivity.getLastSelected()))
        .setTitle(mContext.getResources().getString(R.string.error_facebook))
        .setMessage(mContext.getResources().getString(R.string.error_facebook_network))
        .setNegativeButton(mContext.getResources().getString(R.string.button_ok), null);

        dlg.show();
    }

    ////////////////////////////////////////////////////////////

    private void showLoginError()
    {
        AlertDialog.Builder dlg=(new AlertDialog.Builder( NNActivity.getLastSelected()))
        .setTitle(mContext.getResources().getString(R.string.error_facebook))
        .setMessage(mContext.getResources().getString(R.string.error_facebook_auth_failure))
        .setNegativeButton(mContext.getResources().getString(R.string.button_ok), null);

        dlg.show();
    }
}

////////////////////////////////////////////////////////////
