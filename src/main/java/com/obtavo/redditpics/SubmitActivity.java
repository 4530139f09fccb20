/*
 * Lets a logged-in user pick an image, upload it to an image host and post the resulting link to a
 * subreddit. onCreate either calls start() directly or shows a login dialog whose DoLoginTask
 * calls start() on success. start() wires the buttons and runs the CAPTCHA check, which may chain
 * into the CAPTCHA download; both tasks advance captchaState and call setupForm, which shows,
 * hides and enables views from the bitmap, the title and that state. Submitting runs
 * SubmitLinkTask, which refreshes the modhash if needed, uploads the image with its own HTTP
 * client, then posts the link through the shared mClient and, on success, opens the user's
 * submitted list.
 */
package com.obtavo.redditpics;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.obtavo.core.FPHelper;
import com.obtavo.core.FileUtils;
import com.obtavo.core.StringUtils;
import com.obtavo.redditpics.reddit.CaptchaCheckRequiredTask;
import com.obtavo.redditpics.reddit.CaptchaDownloadTask;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.obtavo.redditpics.reddit.LoginTask;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public class SubmitActivity extends Activity {

	/**
	 * The Logging Tag: for android log.
	 */
	private static final String TAG = "SubmitLinkActivity";

	/**
	 * Request code that launchSelectImage passes to startActivityForResult and that
	 * onActivityResult matches to know the result is a picked image.
	 */
	private static final int PICK_IMAGE = 1000;

	// reddit.com/r/<subreddit>/comments/<threadid>/<title_escaped>/<commentid>
	private final Pattern NEW_THREAD_PATTERN = Pattern
		.compile("(?:/r/([^/]+)/comments|/comments|/tb)/([^/]+)(?:/?$|/[^/]+/([a-zA-Z0-9]+)?)?");

	// Extracts the rate-limit message from the response
	private final Pattern RATELIMIT_RETRY_PATTERN = Pattern
		.compile("(you are trying to submit too fast. try again in (.+?)\\.)");

	/** Sole HttpClient that does cookies/authentication/etc */
	private final HttpClient mClient = FPHttpClient.getGzipHttpClient();

	TabHost mTabHost;

	// Views
	private TextView submit_title_label;
	private EditText submit_link_title;
	private TextView submit_link_captcha_label;
	private ImageView submit_link_captcha_image;
	private EditText submit_link_captcha;
	private TextView submit_link_captcha_loading;
	private TextView submit_reddit_label;
	private Button submit_link_button;
	private Button submit_rules_button;
	private ImageView imgView;

	// CAPTCHA data, initial state = not required
	private volatile String mCaptchaIden = null;
	/**
	 * Stays null until saveState copies the CAPTCHA URL from the check task; onPrepareOptionsMenu
	 * shows the refresh item only once it is set, and MyCaptchaDownloadTask reads it when
	 * constructed.
	 */
	private volatile String mCaptchaUrl = null;

	/**
	 * Built in start() from the intent's reddit path; the CAPTCHA check task receives it in its
	 * constructor.
	 */
	private String mSubmitUrl;
	/**
	 * Read from the required "subreddit" intent extra and used for the labels, the rules URL and
	 * both the upload and submit form fields.
	 */
	private String mSubreddit = null;
	/**
	 * The decoded picked image; null hides the whole form in setupForm and fails validateLinkForm,
	 * and submitImage compresses it to JPEG for upload.
	 */
	private Bitmap bitmap;
	/**
	 * File path of the picked image, reopened by ExifInterface at upload time to read its
	 * orientation.
	 */
	private String mSelectedImage;

	public SubmitActivity() {
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// createInstance must run before the getInstance calls in onResume and onPause.
		android.webkit.CookieSyncManager.createInstance(getApplicationContext());

		// Loads saved login state into mClient before isLoggedIn decides between starting and
		// asking for a login.
		RedditConstants.loadPreferences(this, mClient);

		// View
		setContentView(R.layout.submit_activity);

		Bundle extras = getIntent().getExtras();
		mSubreddit = extras.getString("subreddit");

		submit_title_label = (TextView) findViewById(R.id.submit_title_label);
		submit_link_title = (EditText) findViewById(R.id.submit_link_title);
		submit_link_captcha_label = (TextView) findViewById(R.id.submit_link_captcha_label);
		submit_link_captcha_image = (ImageView) findViewById(R.id.submit_link_captcha_image);
		submit_link_captcha = (EditText) findViewById(R.id.submit_link_captcha);
		submit_link_captcha_loading = (TextView) findViewById(R.id.submit_link_captcha_loading);
		submit_reddit_label = (TextView) findViewById(R.id.submit_reddit_label);
		submit_link_button = (Button) findViewById(R.id.submit_link_button);
		imgView = (ImageView) findViewById(R.id.submit_image);
		submit_rules_button = (Button) findViewById(R.id.submit_rules_button);

		// The first edit sets the flag and reruns setupForm; later edits do not, since once the
		// flag is true setupForm's title condition holds whatever the text length.
		submit_link_title.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				if (!attemptedToEnterTitleText) {
					attemptedToEnterTitleText = true;
					setupForm();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		if (RedditConstants.isLoggedIn()) {
			start();
		}
		else {
			// Dialog 1 is the login dialog from onCreateDialog; its login task calls start() on
			// success, so the form is wired only after a login.
			showDialog(1); // login dialog
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().startSync();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves login state whenever the activity leaves the foreground, so a login made here
		// survives the activity being killed.
		RedditConstants.savePreferences(this);
		CookieSyncManager.getInstance().stopSync();
	}

	/** Wires up the form and starts the CAPTCHA check. */
	private void start() {
		String submitPath = null;
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			String domain = uri.getHost();
			if (domain != null) {
				if (domain.equals("reddit.com") || domain.endsWith(".reddit.com")) {
					submitPath = uri.getPath();
				}
			}
		}
		if (submitPath == null) {
			submitPath = "/submit";
		}

		View.OnClickListener l = new View.OnClickListener() {
			public void onClick(View v) {
				if (v.equals(imgView)) {
					launchSelectImage();
				}
			}
		};
		imgView.setOnClickListener(l);

		// Must be set before MyCaptchaCheckRequiredTask is created below, because its constructor
		// hands mSubmitUrl to the base task.
		mSubmitUrl = "https://www.reddit.com" + submitPath;

		submit_reddit_label.setText("Submission goes to /r/" + mSubreddit);

		submit_rules_button.setText("View rules for " + mSubreddit + "'s rules & info");
		submit_rules_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(SubmitActivity.this, WebViewActivity.class);
				i.putExtra("url", "https://www.reddit.com/r/" + mSubreddit + "?limit=0");
				i.putExtra("isLinkToRedditRules", true);
				startActivity(i);
			}
		});

		submit_link_button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Validation only checks title and image; the CAPTCHA text is passed even when
				// empty and is sent only if an iden was stored.
				if (validateLinkForm()) {
					new SubmitLinkTask(submit_link_title.getText().toString(), mSubreddit, "link", submit_link_captcha
						.getText().toString()).execute();
				}
			}
		});

		// Runs once before the CAPTCHA check so the form matches the current bitmap; with no image
		// yet it hides everything but the image view.
		setupForm();

		// Check right away whether a CAPTCHA is required
		new MyCaptchaCheckRequiredTask().execute();
	}

	/**
	 * Enable/disable certain views based on submittability.
	 */
	private void setupForm() {
		// Without a bitmap every form view is hidden; with one, the CAPTCHA views and submit
		// button are shown or enabled only after the user has typed or attempted a title.
		if (bitmap != null) {
			submit_title_label.setVisibility(View.VISIBLE);
			submit_link_title.setVisibility(View.VISIBLE);
			submit_link_button.setVisibility(View.VISIBLE);
			submit_reddit_label.setVisibility(View.VISIBLE);
			submit_rules_button.setVisibility(View.VISIBLE);

			if (submit_link_title.getText().length() > 0 || attemptedToEnterTitleText) {
				if (submit_link_captcha_image.getDrawable() != null) {
					submit_link_captcha_label.setVisibility(View.VISIBLE);
					submit_link_captcha_image.setVisibility(View.VISIBLE);
					submit_link_captcha.setVisibility(View.VISIBLE);
					submit_link_captcha_loading.setVisibility(View.GONE);
				}
				else {
					submit_link_captcha_label.setVisibility(View.GONE);
					submit_link_captcha_image.setVisibility(View.GONE);
					submit_link_captcha.setVisibility(View.GONE);
					// States 1, 3 and 4 show the loading text, e.g. state 4 (downloading) with no
					// drawable yet; error (-1), start (0), not-required (2) and downloaded (5)
					// hide it.
					if (captchaState >= CAPTCHA_STATE_REQUIRE_CHECKING && captchaState != CAPTCHA_STATE_IMAGE_DOWNLOADED
						&& captchaState != CAPTCHA_STATE_REQUIRE_NOT) {
						submit_link_captcha_loading.setVisibility(View.VISIBLE);
					}
					else {
						submit_link_captcha_loading.setVisibility(View.GONE);
					}
				}

				// E.g. not required and state 2 enables the button; required and state 3 or 4
				// keeps it disabled until the download reaches state 5.
				if ((isCaptchaRequired == false && captchaState >= CAPTCHA_STATE_REQUIRE_NOT)
					|| captchaState == CAPTCHA_STATE_IMAGE_DOWNLOADED) {
					// Captcha loaded
					submit_link_button.setEnabled(true);
				}
				else {
					// Captcha not loaded or downloaded
					submit_link_button.setEnabled(false);
				}
			}
			else {
				submit_link_button.setEnabled(false);
			}
		}
		else {
			submit_title_label.setVisibility(View.GONE);
			submit_link_title.setVisibility(View.GONE);
			submit_link_button.setVisibility(View.GONE);

			submit_link_captcha_label.setVisibility(View.GONE);
			submit_link_captcha_image.setVisibility(View.GONE);
			submit_link_captcha.setVisibility(View.GONE);
			submit_link_captcha_loading.setVisibility(View.GONE);

			submit_reddit_label.setVisibility(View.GONE);
			submit_rules_button.setVisibility(View.GONE);
		}
	}

	/**
	 * Maps the three rotate orientations to degrees; normal, undefined and the flip or transpose
	 * orientations all give 0.
	 */
	private static int exifToDegrees(int exifOrientation) {
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		}
		else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	/** Creates the login dialog and the progress dialogs. */
	@Override
	protected Dialog onCreateDialog(final int id) {
		// Ids: 1 is the login dialog, 110 the logging-in progress and 112 the submitting progress;
		// other ids return null.
		Dialog dialog = null;
		switch (id) {
			case 1: { // login
				dialog = new LoginDialog(this) {
					@Override
					public void onLoginChosen(String user, String password) {
						// Removing rather than dismissing makes the next showDialog(1) build a
						// fresh dialog.
						removeDialog(1);
						new DoLoginTask(user, password).execute();
					}
				};
				break;
			}
			case 110: { // logging in
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("Logging in...");
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(true);
				break;
			}
			case 112: { // submitting
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage("Submitting...");
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setCancelable(true);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		TextView loginUsernameInput;
		switch (id) {
			// Runs each time the login dialog is shown: it prefills the last known username and
			// clears the password field.
			case 1:
				// Copy the logged in username for faster entry
				if (RedditConstants.LOGGED_IN_USERNAME != null) {
					loginUsernameInput = (TextView) dialog.findViewById(R.id.login_username_input);
					loginUsernameInput.setText(RedditConstants.LOGGED_IN_USERNAME);
				}
				((TextView) dialog.findViewById(R.id.login_password_input)).setText(""); // Security
				break;
		}
	}

	/**
	 * Title is checked before the image, so at most one error toast shows per click.
	 */
	private boolean validateLinkForm() {
		if (StringUtils.isEmpty(submit_link_title.getText())) {
			FPHelper.showErrorToast("Please provide a title.", Toast.LENGTH_LONG, this);
			return false;

		}
		else if (bitmap == null) {
			FPHelper.showErrorToast("Please select an image.", Toast.LENGTH_LONG, this);
			return false;
		}
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.submit_link, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The refresh item appears only after a CAPTCHA URL has been stored, so it stays hidden
		// when no CAPTCHA was ever needed.
		if (mCaptchaUrl == null) {
			menu.findItem(R.id.update_captcha_menu_id).setVisible(false);
		}
		else {
			menu.findItem(R.id.update_captcha_menu_id).setVisible(true);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
			// Handle item selection
			case R.id.update_captcha_menu_id:
				// Refresh reruns the whole check rather than only the download, so a freshly
				// issued iden and URL replace the old ones before the image is fetched.
				new MyCaptchaCheckRequiredTask().execute();
				break;

			case R.id.ic_menu_gallery:
				launchSelectImage();
				break;
			default:
				handled = super.onOptionsItemSelected(item);
				break;
		}
		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case PICK_IMAGE:
				if (resultCode == RESULT_OK) {
					final Uri selectedImageUri = data.getData();
					try {
						String selectedImagePath = null;
						String filemanagerstring = selectedImageUri.getPath();

						// MEDIA GALLERY
						String selectedImagePath2 = getPath(selectedImageUri);
						// Path priority: the media store's data column first, then the URI's own
						// path, else a toast and no path.
						if (selectedImagePath2 != null) {
							selectedImagePath = selectedImagePath2;
						}
						else if (filemanagerstring != null) {
							selectedImagePath = filemanagerstring;
						}
						else {
							Toast.makeText(getApplicationContext(), "Unknown path", Toast.LENGTH_LONG).show();
							Log.e("Bitmap", "Unknown path");
						}

						if (selectedImagePath != null) {
							decodeFile(selectedImagePath);
							mSelectedImage = selectedImagePath;
							TextView text = (TextView) findViewById(R.id.submit_image_text);
							if (text != null) {
								text.setVisibility(View.GONE);
							}
						}
						else {
							// An unresolved path clears any earlier image so setupForm hides the
							// form and validation rejects submission.
							bitmap = null;
						}
					}
					catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Internal error", Toast.LENGTH_LONG).show();
						Log.e(e.getClass().getName(), e.getMessage(), e);
					}
					// Runs even after an exception, so the form reflects whatever bitmap state the
					// decode left behind.
					setupForm();
				}
				break;
		}
	}

	private void launchSelectImage() {
		try {
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// The chooser lets any app that answers GET_CONTENT for images return a URI to
			// onActivityResult.
			startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
		}
		catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Oops, failed to get image", Toast.LENGTH_LONG).show();
			Log.e(e.getClass().getName(), e.getMessage(), e);
		}
	}

	/**
	 * helper to retrieve the path of an image URI
	 */
	public String getPath(Uri uri) {
		String path = null;
		// try to retrieve the image from the media store
		// this will only work for images selected from gallery
		String[] projection = { MediaStore.Images.Media.DATA };
		// managedQuery hands the cursor to the activity to manage over its lifecycle.
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null) {
			// a provider without the data column, or with no row, leaves the file path to the caller
			int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst())
				path = cursor.getString(column_index);
		}
		return path;
	}

	public void decodeFile(String filePath) {
		// If FileUtils returns null the old image stays on screen but bitmap is null, so setupForm
		// hides the form.
		bitmap = FileUtils.decodeFile(new File(filePath));
		if (bitmap != null) {
			imgView.setImageBitmap(bitmap);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);

		// remove dialogs that might be left over from a past session
		int[] myDialogs = { 1, 110, 112 };
		// Clears dialogs restored from a past instance; the catch lets ids that were never created
		// pass.
		for (int dialog : myDialogs) {
			try {
				removeDialog(dialog);
			}
			catch (IllegalArgumentException e) {
				// do nothing
			}
		}
	}

	/**
	 * The states are ordered numbers because setupForm compares with >=, e.g. error (-1) sits
	 * below checking (1) so it hides the loading text.
	 */
	private final int CAPTCHA_STATE_ERROR = -1;
	private final int CAPTCHA_STATE_START = 0;
	private final int CAPTCHA_STATE_REQUIRE_CHECKING = 1;
	private final int CAPTCHA_STATE_REQUIRE_NOT = 2; // !means to be able to submit!
	private final int CAPTCHA_STATE_REQUIRE_CHECKED = 3;
	private final int CAPTCHA_STATE_IMAGE_DOWNLOADING = 4;
	private final int CAPTCHA_STATE_IMAGE_DOWNLOADED = 5;

	/**
	 * Set from the check result; setupForm enables submission without a CAPTCHA only when it is
	 * false.
	 */
	private boolean isCaptchaRequired = false;
	/**
	 * Set by the title watcher on the first edit so setupForm keeps the title-dependent views
	 * active afterwards.
	 */
	private boolean attemptedToEnterTitleText = false;

	/**
	 * Written by both CAPTCHA tasks and read by setupForm; it is the single source for the CAPTCHA
	 * progress shown in the form.
	 */
	private int captchaState = CAPTCHA_STATE_START;

	/**
	 * This runs first, then SubmitLinkTask.
	 */
	private class MyCaptchaCheckRequiredTask extends CaptchaCheckRequiredTask {
		/**
		 * Reads mSubmitUrl at construction, so it must be created after start() has built that
		 * URL.
		 */
		public MyCaptchaCheckRequiredTask() {
			super(mSubmitUrl, mClient);
		}

		@Override
		protected void saveState() {
			// Publishes the base task's iden and URL into the volatile activity fields read by the
			// menu, the download task and SubmitLinkTask.
			mCaptchaIden = _mCaptchaIden;
			mCaptchaUrl = _mCaptchaUrl;
		}

		@Override
		public void onPreExecute() {
			captchaState = CAPTCHA_STATE_REQUIRE_CHECKING;
		}

		// Runs in UI thread
		@Override
		public void onPostExecute(Boolean required) {
			// Null means the check itself failed; this branch does not call setupForm, so the
			// error state appears on the next setupForm call, e.g. after a title edit or image
			// pick.
			if (required == null) {
				// Fail!
				FPHelper.showErrorToast("Error retrieving captcha. Use the menu to try again.", Toast.LENGTH_LONG,
					SubmitActivity.this);
				captchaState = CAPTCHA_STATE_ERROR;
			}
			else {
				captchaState = CAPTCHA_STATE_REQUIRE_CHECKED;

				// When required, the state stays at 3 until the download starts, which keeps the
				// loading text visible and the submit button disabled.
				isCaptchaRequired = required;

				// Go to the next step: downloading CAPTCHA
				if (required) {
					new MyCaptchaDownloadTask().execute();
				}
				else {
					captchaState = CAPTCHA_STATE_REQUIRE_NOT;
				}

				setupForm();
			}
		}
	}

	private class MyCaptchaDownloadTask extends CaptchaDownloadTask {
		public MyCaptchaDownloadTask() {
			// Reads mCaptchaUrl at construction, so it relies on saveState having stored the URL
			// before the task is created.
			super(mCaptchaUrl, mClient);
		}

		@Override
		public Drawable doInBackground(Void... x) {
			// Set on the background thread once the download actually starts, before the base
			// class fetches the image.
			captchaState = CAPTCHA_STATE_IMAGE_DOWNLOADING;
			return super.doInBackground();
		}

		// Runs in UI thread
		@Override
		public void onPostExecute(Drawable captcha) {
			if (captcha == null) {
				// Fail!
				FPHelper.showErrorToast("Error retrieving captcha. Use the menu to try again.", Toast.LENGTH_LONG,
					SubmitActivity.this);

				captchaState = CAPTCHA_STATE_ERROR;
				setupForm();
			}
			else {
				captchaState = CAPTCHA_STATE_IMAGE_DOWNLOADED;
				// A non-null drawable makes setupForm show the CAPTCHA image, label and input and,
				// with state 5, enable the submit button.
				submit_link_captcha_image.setImageDrawable(captcha);
				setupForm();
			}
		}
	}

	private class DoLoginTask extends LoginTask {

		public DoLoginTask(String username, String password) {
			// Logs in through the shared mClient, so the resulting session is used by the CAPTCHA
			// and submit requests.
			super(username, password, mClient, getApplicationContext());
		}

		@Override
		protected void onPreExecute() {
			showDialog(110);
		}

		@Override
		protected void onPostExecute(Boolean success) {
			// Removes the progress dialog before either outcome so it is not left over a toast or
			// the wired form.
			removeDialog(110);
			if (success) {
				Toast.makeText(SubmitActivity.this, "Logged in as " + _username, Toast.LENGTH_SHORT).show();
				start();
			}
			else {
				FPHelper.showErrorToast(_userError, Toast.LENGTH_LONG, SubmitActivity.this);
			}
		}
	}

	private class SubmitLinkTask extends AsyncTask<Void, Void, RedditInfo> {

		/**
		 * Message shown by onPostExecute when no thread is returned; a specific message set
		 * earlier is kept unless submitImage's catch replaces it.
		 */
		String _mUserError = null;

		String _mTitle, _mSubreddit, _mKind, _mCaptcha;
		String _uploadedImageUrl;

		SubmitLinkTask(String title, String subreddit, String kind, String captcha) {
			_mTitle = title;
			_mSubreddit = subreddit;
			_mKind = kind;
			_mCaptcha = captcha;
		}

		@Override
		public RedditInfo doInBackground(Void... v) {
			RedditInfo newlyCreatedThread = null;
			if (!RedditConstants.isLoggedIn()) {
				// Should not happen
				_mUserError = "Not logged in";
			}
			else {
				String modhash = RedditConstants.MOD_HASH;
				// A missing modhash is fetched and stored in RedditConstants.MOD_HASH, because
				// submitPost reads that field rather than this local.
				if (modhash == null) {
					Log.d(TAG, "attempt to update mod_hash");
					modhash = RedditConstants.updateModHash(mClient);
					if (modhash == null) {
						// Doesn't seem to be logged in.
						// Erase out login info.
						RedditConstants.doLogout(mClient, getApplicationContext());
						if (RedditConstants.D)
							Log.e(TAG, "Reply failed because doUpdateModhash() failed");
						// Returns before any upload, with the login data erased.
						return newlyCreatedThread;
					}
					else {
						RedditConstants.MOD_HASH = modhash;
					}
				}

				// Upload image
				submitImage(_mTitle, _mSubreddit);
				// The reddit post is made only when the upload set no user error, since it needs
				// the uploaded image URL.
				if (_mUserError == null) {
					newlyCreatedThread = submitPost();
				}
			}

			return newlyCreatedThread;
		}

		private RedditInfo submitPost() {
			// Attempt reply!
			HttpEntity entity = null;
			RedditInfo newlyCreatedThread;
			try {
				// Construct data
				List<NameValuePair> nvps = new ArrayList<NameValuePair>();
				// Both sr and r carry the same subreddit name.
				nvps.add(new BasicNameValuePair("sr", _mSubreddit.toString())); // sr is Subreddit?
				nvps.add(new BasicNameValuePair("r", _mSubreddit.toString()));
				nvps.add(new BasicNameValuePair("title", _mTitle.toString()));
				nvps.add(new BasicNameValuePair("kind", _mKind.toString()));
				// If the upload left no URL and no error, this toString throws and the catch
				// reports the generic submit message.
				nvps.add(new BasicNameValuePair("url", _uploadedImageUrl.toString()));
				nvps.add(new BasicNameValuePair("uh", RedditConstants.MOD_HASH));
				// CAPTCHA fields are added only when a check stored an iden; the typed answer goes
				// with it, even if empty.
				if (mCaptchaIden != null) {
					nvps.add(new BasicNameValuePair("iden", mCaptchaIden));
					nvps.add(new BasicNameValuePair("captcha", _mCaptcha.toString()));
				}

				HttpPost httppost = new HttpPost("https://www.reddit.com/api/submit");
				httppost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
				HttpParams params = httppost.getParams();
				// 30 000 ms for both connecting and waiting for data.
				HttpConnectionParams.setConnectionTimeout(params, 30000);
				HttpConnectionParams.setSoTimeout(params, 30000);

				if (RedditConstants.D) {
					// Leave the modhash out of the log
					StringBuilder logged = new StringBuilder();
					for (NameValuePair nvp : nvps) {
						if (!"uh".equals(nvp.getName())) {
							logged.append(nvp).append(' ');
						}
					}
					Log.d(TAG, logged.toString());
				}

				// Get a response
				HttpResponse response = mClient.execute(httppost);
				String statusLine = response.getStatusLine().toString();
				// Accepts only a status line containing "OK", e.g. "HTTP/1.1 200 OK"; anything
				// else becomes an HttpException.
				if (!statusLine.contains("OK")) {
					throw new HttpException(statusLine);
				}
				entity = response.getEntity();
				BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
				// Only the first line of the body is parsed; content after a line break is
				// ignored.
				String jsonstring = in.readLine();
				in.close();

				if (StringUtils.isEmpty(jsonstring)) {
					throw new HttpException("No content returned from reply POST");
				}

				// Check the response json
				// {"json": {"errors": [["BAD_CAPTCHA", "care to try these again?", "captcha"]]}}
				// or {"json": {"errors": [["USER_REQUIRED", "please login to do that", null]]}}
				// or {"json": {"errors": [], "data": {"things": [{"kind": "t3", "data":
				// {"content":...
				if (jsonstring.contains("WRONG_PASSWORD")) {
					// This and the USER_REQUIRED case set no user message, so the catch fills in
					// the generic one.
					throw new Exception("Wrong password");
				}
				else if (jsonstring.contains("USER_REQUIRED")) {
					// Clearing the cached modhash makes the next submission fetch a new one in
					// doInBackground.
					RedditConstants.MOD_HASH = null;
					throw new Exception("User required. Huh?");
				}
				else if (jsonstring.contains("SUBREDDIT_NOEXIST")) {
					_mUserError = "That subreddit does not exist.";
					throw new Exception("SUBREDDIT_NOEXIST: " + _mSubreddit);
				}
				else if (jsonstring.contains("SUBREDDIT_NOTALLOWED")) {
					_mUserError = "You are not allowed to post to that subreddit.";
					throw new Exception("SUBREDDIT_NOTALLOWED: " + _mSubreddit);
				}
				if (RedditConstants.D)
					Log.d(TAG, jsonstring);

				// New thread ID is returned in the JSON
				Matcher newIdMatcher = NEW_THREAD_PATTERN.matcher(jsonstring);
				// E.g. ".../r/pics/comments/abc123/my_title/" gives group(1) "pics" and group(2)
				// "abc123"; a bare "/comments/" or "/tb/" match leaves the subreddit null.
				if (newIdMatcher.find()) {
					String newSubreddit = newIdMatcher.group(1);
					String newId = newIdMatcher.group(2);
					// Consumes the rest of the entity before returning so the shared client's
					// connection can be reused.
					entity.consumeContent();
					newlyCreatedThread = new RedditInfo();
					newlyCreatedThread.thingID = newId;
					newlyCreatedThread.subreddit = newSubreddit;
					newlyCreatedThread.description = _mTitle.toString();
					return newlyCreatedThread;
				}
				else {
					if (jsonstring.contains("RATELIMIT")) {
						Matcher m = RATELIMIT_RETRY_PATTERN.matcher(jsonstring);
						if (m.find()) {
							// group(1) is the whole sentence, e.g. "you are trying to submit too
							// fast. try again in 6 minutes.", and is shown as the error text.
							_mUserError = m.group(1);
						}
						else {
							_mUserError = "you are trying to submit too fast. try again in a few minutes.";
						}

						throw new Exception(_mUserError);
					}
					else if (jsonstring.contains("BAD_CAPTCHA")) {
						_mUserError = "Bad CAPTCHA. Try again.";
						// The fresh CAPTCHA download is posted to the UI thread, where
						// AsyncTask.execute is meant to be called; this path still ends in the
						// throw below.
						runOnUiThread(new Runnable() {
							public void run() {
								new MyCaptchaDownloadTask().execute();
							}
						});
					}

					// Reached after BAD_CAPTCHA too, so that case also returns null with its own
					// message.
					throw new Exception("No id returned by reply POST.");
				}
			}
			catch (Exception e) {
				// Releases the response body on any failure after the entity was obtained, so the
				// shared client's connection is not held.
				if (entity != null) {
					try {
						entity.consumeContent();
					}
					catch (Exception e2) {
						if (RedditConstants.D)
							Log.e(TAG, "entity.consumeContent()", e2);
					}
				}
				if (RedditConstants.D)
					Log.e(TAG, "SubmitLinkTask", e);
				// Keeps a specific message set earlier and only falls back to the generic one.
				if (_mUserError == null) {
					_mUserError = "Oops, error submitting the picture.";
				}
				newlyCreatedThread = null;
			}
			return newlyCreatedThread;
		}

		private void submitImage(String title, String subreddit) {
			String username = RedditConstants.LOGGED_IN_USERNAME;
			// A separate client, so the upload goes out without mClient's cookies; its connection
			// manager is shut down in the finally block.
			HttpClient httpClient = new DefaultHttpClient();
			try {
				HttpContext localContext = new BasicHttpContext();
				HttpPost httpPost = new HttpPost("http://api.imgur.com/2/upload.json");
				boolean bMashape = false;
				// The pro upgrade switches to the alternate upload URL and adds its two
				// authorization headers.
				if (RedditConstants.hasProUpgrade()) {
					Log.d(TAG, "submit image to mashape");
					bMashape = true;
					httpPost = new HttpPost(RedditConstants.IMGUR_MASHAPE_UPLOAD_URL);
					httpPost.setHeader("X-Mashape-Authorization", RedditConstants.MASHAPE_AUTHORIZE_HEADER);
					httpPost.setHeader("Authorization", "Client-ID " + RedditConstants.IMGUR_API_OAUTH_CLIENTID);
				}

				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				if (bitmap == null) {
					_mUserError = "Oops, no image selected to upload.";
				}
				else {
					// Rotate bitmap according to EXIF
					ExifInterface exif = new ExifInterface(mSelectedImage);
					// Defaults to 1 when the file has no orientation tag.
					int exifRotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);
					Matrix matrix = new Matrix();
					if (exifRotation == 0.0f) {
						// JPEG at quality 90 into the buffer sent as the image part.
						bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
					}
					else {
						// E.g. ORIENTATION_ROTATE_90 becomes 90 degrees; the filtered copy is
						// rotated around the origin by createBitmap.
						int rotationInDegrees = exifToDegrees(exifRotation);
						matrix.preRotate(rotationInDegrees);
						Bitmap adjustedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
							matrix, true);

						adjustedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, bos);
						// with no rotation the copy can be the shown bitmap itself, which stays
						if (adjustedBitmap != bitmap) {
							adjustedBitmap.recycle();
						}
					}
					byte[] data = bos.toByteArray();

					// The plain imgur endpoint needs the API key
					if (!bMashape) {
						entity.addPart("key", new StringBody("YOUR_IMGUR_API_KEY"));
					}
					entity.addPart("title", new StringBody(title));
					entity.addPart("subreddit", new StringBody(subreddit));
					// Sent as a multipart field, taken from the logged-in username.
					entity.addPart("username", new StringBody(username));
					entity.addPart("image", new ByteArrayBody(data, "myImage.jpg"));
					httpPost.setEntity(entity);
					HttpResponse response = httpClient.execute(httpPost, localContext);
					BufferedReader reader = new BufferedReader(
						new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
					String sResponse = reader.readLine();
					// A first line that isn't JSON throws, and the catch replaces it with the
					// upload error message.
					JSONObject JResponse = new JSONObject(sResponse);

					if (bMashape) {
						// Expected: {"data": {"link": "..."}, "success": true}
						if (JResponse == null || JResponse.has("success") == false) {
							_mUserError = "Response lacked success field";
						}
						else {
							// Read before checking success, so a response without "data" throws
							// and ends in the generic upload message.
							JSONObject d = JResponse.getJSONObject("data");
							if (JResponse.getBoolean("success")) {
								_uploadedImageUrl = d.getString("link");
								Log.d(TAG, "mashape imgur url:" + _uploadedImageUrl);
								if (_uploadedImageUrl == null || _uploadedImageUrl.length() == 0) {
									_mUserError = "Image failed to upload.";
								}
							}
							else {
								// failed
								JSONObject errorobj = d.getJSONObject("error");
								// On an unsuccessful upload the error text comes from
								// data.error.message.
								_mUserError = errorobj.getString("message");
							}
						}
					}
					else if (JResponse.has("upload")) {
						// Expected: {"upload": {"links": {"original": "..."}}}
						_uploadedImageUrl = JResponse.getJSONObject("upload").getJSONObject("links").getString("original");
						// The original-size link becomes the URL posted to reddit.
						Log.d(TAG, "imgur url:" + _uploadedImageUrl);
					}
					else if (JResponse.has("error")) {
						// A plain-endpoint error reuses the host's message; a response with
						// neither key leaves the URL unset and no error.
						_mUserError = JResponse.getJSONObject("error").getString("message");
					}

					// Logs any message set by the response branches above.
					if (_mUserError != null) {
						Log.e(TAG, "upload error:" + _mUserError);
					}
				}
			}
			catch (Exception e) {
				// Any failure here, including missing JSON keys, overwrites earlier messages with
				// this one.
				_mUserError = "Oops, error uploading photo.";
				Log.e(e.getClass().getName(), e.getMessage(), e);
			}
			finally {
				// closes the upload's connection and the response it read
				httpClient.getConnectionManager().shutdown();
			}
		}

		@Override
		public void onPreExecute() {
			// Dialog 112 is the submitting progress dialog built in onCreateDialog.
			SubmitActivity.this.showDialog(112);
		}

		@Override
		public void onPostExecute(RedditInfo newlyCreatedThread) {
			removeDialog(112);
			// Null covers every failure path; the toast shows whatever message the task recorded.
			if (newlyCreatedThread == null) {
				FPHelper.showErrorToast(_mUserError, Toast.LENGTH_LONG, SubmitActivity.this);
			}
			else {
				// go to My Picture view
				Intent intent = new Intent(getApplicationContext(), PictureListActivity.class);
				String listType = "submitted";
				// For user name u the list title becomes "@u/submitted".
				String newTitle = "@" + RedditConstants.LOGGED_IN_USERNAME + "/" + listType;
				intent.putExtra("title", newTitle);
				intent.putExtra("subreddit", RedditConstants.LOGGED_IN_USERNAME);
				intent.putExtra("category", RedditConstants.CATEGORY_USER);
				intent.putExtra("listType", listType);
				SubmitActivity.this.startActivity(intent);
				// Finishing removes the submit form, so going back does not return to it after a
				// successful post.
				SubmitActivity.this.finish();
			}
		}
	}
}
