/*
 * Builds the report screen, where the user writes a message, attaches photos or videos from the
 * camera or gallery, and sends the report through NoticeServer. The message text and the
 * attachment URIs are kept in Settings, not in the activity, so they survive onPause, init and
 * each round trip to the camera or gallery. Camera and gallery activities report back through
 * onActivityResult, which appends the returned URI to the stored Vector and refreshes the
 * attachment button. send checks the text, may ask for contact details first, then starts an
 * asynchronous send whose result arrives on a Handler and is turned into a dialog by handleResult.
 */
package com.cyvivik.WhatsForDinner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.cyvivik.WhatsForDinner.support.NoticeServer;
import com.cyvivik.WhatsForDinner.support.Settings;
import com.cyvivik.WhatsForDinner.support.TabMenuBar;

import java.io.File;
import java.util.Vector;

/**
 * Report tab: a message with photo or video attachments sent to the news server.
 */
public class ReportPickerActivity extends NNActivity{
	/**
	 * Request codes passed to startActivityForResult and read back in onActivityResult. Only
	 * PHOTO_CAMERA is handled differently there, because the photo's URI is chosen before the
	 * camera starts instead of being read from the result Intent.
	 */
	private static final int PHOTO_CAMERA = 1;
	private static final int PHOTO_GALLERY = 2;
	private static final int VIDEO_CAMERA = 3;
	private static final int VIDEO_GALLERY = 4;

	/**
	 * Only wires the listeners here; the message box and attachment count are filled in init.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_picker);

		// each button shows or hides one of the menus, or starts the camera or gallery
		connect(R.id.photo_button, R.id.photo_menu, View.VISIBLE);
		connect(R.id.photo_cancel_button, R.id.photo_menu, View.GONE);
		connect(R.id.video_button, R.id.video_menu, View.VISIBLE);
		connect(R.id.video_cancel_button, R.id.video_menu, View.GONE);
		connect(R.id.attachments_button, R.id.attachments_menu, View.VISIBLE);
		connect(R.id.attachments_cancel_button, R.id.attachments_menu, View.GONE);

		// The file name carries the current time in milliseconds, so each capture gets its own
		// file under external storage.
		findViewById(R.id.photo_camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// the camera writes the photo to this file, which is remembered for its result
				Uri photo = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
						"report" + System.currentTimeMillis() + ".jpg"));
				// Stored in Settings so that onActivityResult can read the URI back for
				// PHOTO_CAMERA.
				Settings.instance().setReportCurrentPhoto(photo);
				Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				i.putExtra(MediaStore.EXTRA_OUTPUT, photo);
				startActivityForResult(i, PHOTO_CAMERA);
			}
		});
		pick(R.id.photo_gallery_button, "image/*", PHOTO_GALLERY);
		findViewById(R.id.video_camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No output file is given here, so the recorded video's URI is read from the
				// result Intent in onActivityResult.
				startActivityForResult(new Intent(MediaStore.ACTION_VIDEO_CAPTURE), VIDEO_CAMERA);
			}
		});
		pick(R.id.video_gallery_button, "video/*", VIDEO_GALLERY);
		findViewById(R.id.attachments_remove_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Drops every attachment at once; the count then becomes 0, which also disables
				// the attachments button.
				mSettings.clearReportAttachments();
				findViewById(R.id.attachments_menu).setVisibility(View.GONE);
				showAttachmentCount();
			}
		});
		findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.call_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// ACTION_DIAL opens the dialer with the number filled in from the report_phone
				// string; it does not place the call.
				startActivity(new Intent(Intent.ACTION_DIAL,
						Uri.parse("tel:" + getResources().getString(R.string.report_phone))));
			}
		});
	}

	@Override
	public void onPause(){
		// keep the message for when the user comes back
		if(mSettings != null)
			mSettings.setReportMsg(((EditText)findViewById(R.id.report_msg)).getText().toString());
		super.onPause();
	}

	@Override
	public void onResume(){
		super.onResume();

		TabMenuBar menu = (TabMenuBar)findViewById(R.id.tab_bar);
		// Marks the report tab as the current one each time the screen comes back.
		menu.setChecked(TabMenuBar.Tabs.REPORT_TAB);
	}

	@Override
	protected void init(){
		super.init();
		((EditText)findViewById(R.id.report_msg)).setText(mSettings.getReportMsg());
		showAttachmentCount();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled pick adds nothing, but the photo and video menus below are still closed.
		if(resultCode == RESULT_OK){
			Settings settings = Settings.instance();
			// PHOTO_CAMERA takes the file URI saved before capture; PHOTO_GALLERY, VIDEO_CAMERA
			// and VIDEO_GALLERY take data.getData(). A null URI adds nothing.
			Uri uri = (requestCode == PHOTO_CAMERA) ? settings.getReportCurrentPhoto() : data.getData();
			if(uri != null){
				Vector<Uri> attachments = settings.getReportAttachments();
				attachments.add(uri);
				// The changed Vector is written back so that Settings holds the new attachment.
				settings.setReportAttachments(attachments);
			}
		}
		findViewById(R.id.photo_menu).setVisibility(View.GONE);
		findViewById(R.id.video_menu).setVisibility(View.GONE);
		// The button is refreshed only when mInit is set.
		if(mInit)
			showAttachmentCount();
	}

	/**
	 * Gives a button a listener that sets one menu's visibility; onCreate uses it for each show
	 * and hide pair.
	 */
	private void connect(int buttonID, final int menuID, final int visibility){
		findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(menuID).setVisibility(visibility);
			}
		});
	}

	private void pick(int buttonID, final String type, final int requestCode){
		findViewById(buttonID).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.setType(type);
				startActivityForResult(i, requestCode);
			}
		});
	}

	/**
	 * With 0 attachments the button shows no_attachements and is disabled; with 3 it shows the
	 * report_send_attachments text followed by " (3)" and is enabled.
	 */
	private void showAttachmentCount(){
		int count = mSettings.getReportAttachments().size();
		Button attachments = (Button)findViewById(R.id.attachments_button);
		if(count == 0)
			attachments.setText(getResources().getString(R.string.no_attachements));
		else
			attachments.setText(getResources().getString(R.string.report_send_attachments) + " (" + count + ")");
		attachments.setEnabled(count > 0);
	}

	private void send(){
		String msg = ((EditText)findViewById(R.id.report_msg)).getText().toString();
		// Saved before the checks, so the text is kept even when sending is refused.
		mSettings.setReportMsg(msg);

		// A message of only spaces trims to length 0 and gets the error dialog.
		if(msg.trim().length() == 0){
			showDialog(getResources().getString(R.string.error),
					getResources().getString(R.string.error_report_must_contain));
		}
		else if(getResources().getString(R.string.require_user_info).equals("true") &&
				mSettings.getUserEmail().length() == 0 && mSettings.getUserPhone().length() == 0){
			// The dialog's OK button calls send again, which runs these checks once more; if both
			// fields are left blank, the dialog comes back.
			askUserInfo();
		}
		else{
			startProgress(getResources().getString(R.string.report_sending_head),
					getResources().getString(R.string.report_sending));
			// The Handler is created on the thread that runs the click, so handleMessage runs on
			// that thread's looper.
			NoticeServer.instance(getApplicationContext()).sendReportAsync(new Handler(){
				@Override
				public void handleMessage(Message msg) {
					synchronized(ReportPickerActivity.this){
						/* Activity could have closed - if so, we cannot do any UI work */
						if(isDead())
							return;

						stopProgress();
						// The outcome travels in the message's Bundle under
						// NoticeServer.RESULT_CODE_KEY.
						handleResult(msg.getData().getInt(NoticeServer.RESULT_CODE_KEY));
					}
				}
			});
		}
	}

	private void askUserInfo(){
		// The dialog's fields are read from this inflated view when OK is pressed, then stored in
		// Settings before send runs again.
		final View info = getLayoutInflater().inflate(R.layout.user_info_dlg, null);
		new AlertDialog.Builder(NNActivity.getLastSelected())
		.setTitle(getResources().getString(R.string.user_info_dlg_title))
		.setView(info)
		.setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mSettings.setUserEmail(((EditText)info.findViewById(R.id.report_user_email)).getText().toString());
				mSettings.setUserPhone(((EditText)info.findViewById(R.id.report_user_phone)).getText().toString());
				send();
			}
		})
		.setNegativeButton(getResources().getString(R.string.button_cancel), null)
		.show();
	}

	/**
	 * Only a success clears the report. A file that is too large leaves the message and
	 * attachments in place. A connection failure offers an alert whose button sends again, and any
	 * other code shows the generic invalid-report error.
	 */
	private void handleResult(int resultCode){
		switch(resultCode){
			case NoticeServer.RESULT_SUCCESS:
				mSettings.clearReport();
				((EditText)findViewById(R.id.report_msg)).setText("");
				showAttachmentCount();
				showDialog(getResources().getString(R.string.report_send_head),
						getResources().getString(R.string.report_send));
				break;
			case NoticeServer.RESULT_FILE_TOO_LARGE:
				showDialog(getResources().getString(R.string.error_report_file_size_title),
						getResources().getString(R.string.error_report_file_size));
				break;
			case NoticeServer.RESULT_FAILURE_CONNECTION:
				showAlert(getResources().getString(R.string.error_report_network_title),
						getResources().getString(R.string.error_report_network),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								send();
							}
						});
				break;
			default:
				showDialog(getResources().getString(R.string.error),
						getResources().getString(R.string.error_report_invalid));
				break;
		}
	}
}
