/*
 * Records an audio clip in a MailRecordView and returns its Uri to the caller as an "audio/amr"
 * attachment. The reset and confirm buttons stay disabled while recording and are enabled when
 * playback stops or a recording is cancelled. Reset starts a new recording and disables them
 * again. Confirm returns RESULT_OK with the Uri in the data and the extras. onPause stops
 * playback, clears the view and disables the buttons, so after returning the user must record
 * again.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.view.MailRecordView;

public class RecordAddToAttachmentActivity extends K9Activity {

    MailRecordView recordView;
    ImageView resetButton;
    ImageView confirmButton;

    private void initViews() {
        recordView = (MailRecordView)findViewById(IdRes.record_view);
        resetButton = (ImageView)findViewById(IdRes.record_reset_button);
        confirmButton = (ImageView)findViewById(IdRes.record_confirm_button);

        // Both buttons start disabled, so nothing can be confirmed before a recording exists.
        setButtonsEnabled(false);
        recordView.setRecordingVisible(true);
        recordView.setRecordListener(new MailRecordView.RecordListener() {

            @Override
            public void onRecordStart() {
                setButtonsEnabled(false);
            }

            @Override
            public void onPlaybackStop() {
                setButtonsEnabled(true);
            }

            @Override
            public void onRecordCancel() {
                setButtonsEnabled(true);
            }

            @Override
            public void onCancelClick() {
                // Cancel clears the view and closes the screen without setting a result.
                recordView.resetView(null);
                finish();
            }
        });

        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordView.recordFromStart();
                setButtonsEnabled(false);
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same Uri is placed in the intent data and in the RECORD_ATTACHMENT_URI
                // extra.
                Uri uri = recordView.getRecordUri();
                //返回录音文件的uri
                Intent intent = new Intent();
                intent.setData(uri);
                intent.setType("audio/amr");
                // The caller must read these extras using the keys exactly as spelled here.
                intent.putExtra("RECOR_ATTACHMENT_TYPE", "audio/amr");
                intent.putExtra("RECORD_ATTACHMENT_URI", uri);
                setResult(Activity.RESULT_OK, intent);
                RecordAddToAttachmentActivity.this.finish();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.record_add_to_attachment);
        initViews();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen throws away the current recording state, and the buttons stay
        // disabled until a new recording finishes.
        recordView.stopPlayback();
        recordView.resetView(null);
        setButtonsEnabled(false);
    }

    /**
     * Each button's enabled state and image are switched together, so how a button looks always
     * matches whether it can be clicked.
     */
    private void setButtonsEnabled(boolean enabled) {
        if (enabled) {
            resetButton.setEnabled(true);
            resetButton.setImageResource(DrawableRes.record_reset_enabled);
            confirmButton.setEnabled(true);
            confirmButton.setImageResource(DrawableRes.record_confirm_enabled);
        } else {
            resetButton.setEnabled(false);
            resetButton.setImageResource(DrawableRes.record_reset_disabled);
            confirmButton.setEnabled(false);
            confirmButton.setImageResource(DrawableRes.record_confirm_disabled);
        }

    }

}
