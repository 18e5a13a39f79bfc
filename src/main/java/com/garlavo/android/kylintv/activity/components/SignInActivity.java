/*
 * Shows the sign-in page and runs one sign-in request per button press. readExtras picks the
 * background mode, and onCreate then builds the page and wires its two buttons. A press starts a
 * SignInTask with the typed name and password. The task hides the old error, calls
 * AuthHelper.doSignin off the main thread, then either shows an error from the result code or
 * records the account and closes the page.
 */
package com.garlavo.android.kylintv.activity.components;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.garlavo.android.common.exception.ConnectionException;
import com.garlavo.android.common.exception.NotFoundException;
import com.garlavo.android.common.exception.ParserException;
import com.garlavo.android.common.extra.Extras;
import com.garlavo.android.common.task.TaskError;
import com.garlavo.android.framework.activity.BaseActivity;
import com.garlavo.android.kylintv.CONSTANT;
import com.garlavo.android.kylintv.bean.CustomData;
import com.garlavo.android.kylintv.bean.auth.SignInResult;
import com.garlavo.android.kylintv.util.Analytics;
import com.garlavo.android.kylintv.util.AuthHelper;
import com.garlavo.android.kylintv.util.SettingsUtil;
import com.garlavo.android.kylintv.widget.KylinTvReceiver;
import com.garlavo.android.tablet.kylintv.R;

/**
 * The sign-in page: a user name and a password, checked by the sign-in service. On success the
 * account is stored, the sign-in is announced and the page ends with result 1; a failure shows the
 * message of its code. Opened translucent, it keeps the page below in sight.
 */
public class SignInActivity extends BaseActivity {

    /**
     * The result code handed to the caller through setResult once a sign-in succeeds.
     */
    public static final int RESULT_SIGNED_IN = 1;

    private boolean mTranslucent;
    private EditText mUserName;
    private EditText mPassword;
    private TextView mError;

    @Override
    protected void readExtras(Bundle savedInstanceState, Bundle extras) {
        super.readExtras(savedInstanceState, extras);
        // This runs before onCreate, which reads the flag to pick the window background. A missing
        // extra means an opaque page.
        mTranslucent = extras.getBoolean(Extras.key(CONSTANT.K.SIGN_IN.TRANSLUCENT), false);
    }

    @Override
    protected void onCreate() {
        setContentView(R.layout.page_sign_in);
        // A translucent page gets black with partial alpha, so the page below shows through.
        // Otherwise the background is solid black.
        getWindow().setBackgroundDrawable(new ColorDrawable(mTranslucent ? 0xC0000000 : Color.BLACK));
        mUserName = (EditText) findViewById(R.id.username);
        mPassword = (EditText) findViewById(R.id.password);
        mError = (TextView) findViewById(R.id.error);
        findViewById(R.id.sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the name is trimmed; spaces around the password are sent as typed. Each
                // press builds a new task from the fields' current text.
                new SignInTask(mUserName.getText().toString().trim(), mPassword.getText().toString()).execute();
            }
        });
        findViewById(R.id.forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ResetPasswordActivity.start(SignInActivity.this);
            }
        });
    }

    /**
     * Carries its own copy of the name and password, so edits made while the request runs do not
     * change what gets saved on success.
     */
    private class SignInTask extends Task<SignInResult> {
        private final String mName;
        private final String mWord;

        SignInTask(String name, String word) {
            mName = name;
            mWord = word;
        }

        @Override
        protected boolean onPreExecute(boolean fromRefresh) {
            // Clears the previous attempt's message before the new request starts.
            mError.setVisibility(View.GONE);
            return true;
        }

        @Override
        protected SignInResult doInBackground() throws NotFoundException, ConnectionException, ParserException {
            return AuthHelper.doSignin(mName, mWord);
        }

        @Override
        protected void onPostExecute(SignInResult result, boolean fromRefresh) {
            // Any code other than success is used as an index into SIGN_IN_ERRORS. Each such code
            // therefore needs a message at that position: code 2 shows the array's third entry.
            int code = result.getCode();
            if (code != SignInResult.CODE_LOGIN_SUCCESS) {
                showError(getResources().getStringArray(R.array.SIGN_IN_ERRORS)[code]);
                return;
            }
            // The account is changed between startEdit and endEdit, so the result's fields are
            // applied as one edit and then closed with this activity as context.
            CustomData.Account account = ((CustomData) getCustomData()).account;
            account.startEdit();
            result.setAccount(account);
            account.endEdit(SignInActivity.this, true);
            // Saves the trimmed name and the password exactly as sent, not as the server returned
            // them.
            SettingsUtil.setUser(SignInActivity.this, new SettingsUtil.User(mName, mWord));
            // The sign-in is announced before the page closes, so listeners hear of it even though
            // this activity is finishing.
            KylinTvReceiver.fireSignIn(SignInActivity.this);
            Analytics.login(account, "android", account.getUserName());
            // The result must be set before finishThoroughly, or the caller would not see
            // RESULT_SIGNED_IN.
            setResult(RESULT_SIGNED_IN);
            finishThoroughly();
        }

        @Override
        protected void onError(TaskError error, boolean fromRefresh) {
            // Every task failure, whether a missing page, a connection error or a bad reply, shows
            // the same connection message.
            showError(getString(R.string.CONNECTION_ERROR));
        }
    }

    private void showError(String message) {
        mError.setText(message);
        mError.setVisibility(View.VISIBLE);
    }
}
