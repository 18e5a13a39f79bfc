/*
 * Resets a password in two steps on one screen. The user first enters an email, and CheckEmailTask
 * sends it through AuthHelper; a reply containing "emailsuccess" hides the check frame, shows the
 * reset frame and carries the address over. Then the two password fields must match before
 * ResetPasswordTask sends the address and the new password, and a success reply shows a toast and
 * finishes the activity. Both tasks share one progress dialog, shown in onPreExecute and dismissed
 * on result or error.
 */
package com.garlavo.android.kylintv.activity.components;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.tablet.kylintv.R;

public class ResetPasswordActivity extends BaseActivity {
    /**
     * The two stages of the form; showResetPasswordView switches from checkFrame to resetFrame.
     */
    View checkFrame;
    View resetFrame;

    EditText email;
    EditText email2;
    EditText password;
    EditText password2;
    
    /**
     * Created on the first showProgress call and reused by both tasks afterwards.
     */
    ProgressDialog mProgressDialog;


    /**
     * Starts with no extras, which is what readExtras expects.
     */
    static public void start(Context ctx) {
        Intent intent = new Intent(ctx, ResetPasswordActivity.class);
        ctx.startActivity(intent);
    }
    
    @Override
    protected void readExtras(Bundle savedInstanceState, Bundle extras) {
        // started without extras (start): a blank page, which BACK closes
        super.readExtras(savedInstanceState, new Bundle());
    }


    @Override
    protected void onCreate() {
        setContentView(R.layout.activity_reset_password);
        
        checkFrame = findViewById(R.id.frame_check);
        resetFrame = findViewById(R.id.frame_reset);

        email = (EditText) findViewById(R.id.email);
        email2 = (EditText) findViewById(R.id.email2);
        
        password = (EditText) findViewById(R.id.password);
        password2 = (EditText) findViewById(R.id.password2);
        
        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doOnCheckEmail();
			}
		});
        
        findViewById(R.id.confirm_ok).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doOnResetPassword();
			}
		});
    }
    
    void showResetPasswordView() {
    	checkFrame.setVisibility(View.GONE);
    	resetFrame.setVisibility(View.VISIBLE);
    	// Prefills the second stage, which reads its address from email2, so the user can still
    	// edit it there.
    	email2.setText(email.getText().toString());
    }
    
    void doOnCheckEmail() {
    	// Trimmed first, so a whitespace-only entry counts as empty.
    	String address = email.getText().toString().trim();
    	
    	// 1. check email address can't be null or empty
		if(checkNullOrEmpty(address))
		{
			Toast.makeText(this, "清输入Email", Toast.LENGTH_LONG).show();
		}
		else
		{
			new CheckEmailTask(address).execute();
		}
    	
    }
    
    void doOnResetPassword() {
    	String address = email2.getText().toString().trim();
    	// Both passwords are trimmed before comparing, so "abc " matches "abc". Two empty fields
    	// also match and are sent.
    	String pwd = password.getText().toString().trim();
    	String pwd2 = password2.getText().toString().trim();
    	
    	// 1. check passwords are equal
    	if(pwd.equals(pwd2) != true)
		{
			Toast.makeText(this, "密码不一致", Toast.LENGTH_LONG).show();
		}
		else
		{
			new ResetPasswordTask(address, pwd).execute();
		}
    }


    Boolean checkNullOrEmpty(String text) 
    {
    	// True for null and for "".
    	return TextUtils.isEmpty(text) || text.length() == 0;
    }

    void showProgress() {
        if (mProgressDialog == null) {
            // Uses the sign-in loading text, is not indeterminate and cannot be cancelled by the
            // user.
            mProgressDialog = ProgressDialog.show(
                    ResetPasswordActivity.this,
                    null,
                    getApplicationContext().getResources().getString(R.string.SIGN_IN_MSG_LOGIN),
                    false,
                    false,
                    null);
        } else {
            mProgressDialog.show();
        }
    }

    void dismissProgress() {
        // Does nothing if the dialog was never created.
        if (mProgressDialog != null)
            mProgressDialog.dismiss();
    }
    
    private class CheckEmailTask extends Task<String> {

		public String email;

	    public CheckEmailTask(String email) {
			this.email = email;
		}

		@Override
        protected boolean onPreExecute(boolean background) {
            showProgress();
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
        	// Returns the raw server text; success is judged later by a substring match.
        	return AuthHelper.doEmailCheck(email);
        }

        @Override
        protected void onPostExecute(final String result, boolean background) {
            // The toast and view change are posted to the UI thread, while dismissProgress runs
            // right after posting, so it may run before them.
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Any reply that contains "emailsuccess" counts as success; any other reply is
					// shown to the user as-is.
					if(result.contains("emailsuccess"))
					{
						showResetPasswordView();
					}
					else
					{
						Toast.makeText(getBaseContext(), "Error: " + result, Toast.LENGTH_LONG).show();
					}
				}
			});

            dismissProgress();
        }
        
        @Override
        protected void onError(TaskError errorType, boolean online) {
            // A failed check only hides the dialog and shows no message.
            dismissProgress();
        }
    }
    
    
    private class ResetPasswordTask extends Task<String> {

		public String email;
		public String password;

	    public ResetPasswordTask(String email, String password) {
			this.email = email;
			this.password = password;
		}

		@Override
        protected boolean onPreExecute(boolean background) {
            showProgress();
            return true;
        }

        @Override
        protected String doInBackground() throws NotFoundException, ConnectionException, ParserException {
        	return AuthHelper.doResetPassword(email, password);
        }

        @Override
        protected void onPostExecute(final String result, boolean background) {
            runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The reset step tests its reply for the same "emailsuccess" marker as the
					// email check.
					if(result.contains("emailsuccess"))
					{
						Toast.makeText(getBaseContext(), "重置密码成功", Toast.LENGTH_LONG).show();
						finishThoroughly();
					}
					else
					{
						Toast.makeText(getBaseContext(), "Error: " + result, Toast.LENGTH_LONG).show();
					}
				}
			});

            dismissProgress();
        }
        
        @Override
        protected void onError(TaskError errorType, boolean online) {
            dismissProgress();
            // Unlike the email check, a reset failure also shows the error type.
            Toast.makeText(getBaseContext(), "error code: " + errorType, Toast.LENGTH_LONG).show();
        }
    }
    
}
