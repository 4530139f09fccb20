/*
 * Robolectric tests for the submit screen against the HTTP server started by StandInRunner. open
 * logs a user in with LoginTask, then builds SubmitActivity for a subreddit. pickPicture writes a
 * small JPEG and returns it from the image picker. submitWith fills the form, clicks submit and
 * hands back any error-toast text. Results are then checked on the site itself through
 * SiteListing, by reading the user's newest submission and fetching its image URL.
 */
package com.obtavo.redditpics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.obtavo.redditpics.reddit.FPHttpClient;
import com.obtavo.redditpics.reddit.LoginTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubmitActivityTest extends ScreenTest {
    /**
     * Rebuilt by every call to open, so each submit attempt in a test runs on a fresh activity.
     */
    private SubmitActivity submit;

    private void open(String user, String password, String subreddit) throws Exception {
        // Logging in before the activity is created lets the screen start with the form ready, not
        // with the login dialog.
        Tasks.run(new LoginTask(user, password, FPHttpClient.getGzipHttpClient(), RuntimeEnvironment.getApplication()));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class);
        intent.putExtra("subreddit", subreddit);
        submit = Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
        Ui.settle();
    }

    /** Taps the picture, picks a 64x48 camera JPEG (orientation tag normal) in the picker and returns. */
    private void pickPicture() throws Exception {
        // The same cache file is overwritten on every pick, so each picture is a freshly written
        // 64 × 48 image.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.jpg");
        Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        FileOutputStream out = new FileOutputStream(file);
        picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        ExifInterface exif = new ExifInterface(file.getPath());
        // With a normal orientation tag no rotation should apply, which is why the uploaded image
        // must still be 64 wide and 48 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        submit.findViewById(R.id.submit_image).performClick();
        // Tapping the image starts a picker for a result; the picker's own intent is then answered
        // with the file URI as its data.
        Intent picker = shadowOf(submit).getNextStartedActivityForResult().intent;
        shadowOf(submit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        Ui.settle();
    }

    private String submitWith(String title, String captcha) {
        ((EditText) submit.findViewById(R.id.submit_link_title)).setText(title);
        // A null captcha leaves the captcha field as it is, for users who are not asked for one.
        if (captcha != null) ((EditText) submit.findViewById(R.id.submit_link_captcha)).setText(captcha);
        // performClick calls the listener even while the button is GONE, which is how the
        // no-picture error is reached.
        submit.findViewById(R.id.submit_link_button).performClick();
        Ui.settle();
        View toast = ShadowToast.getLatestToast() == null ? null : ShadowToast.getLatestToast().getView();
        TextView message = toast == null ? null : (TextView) toast.findViewById(R.id.errorMessage);
        // Returns null when no toast was shown or its view has no errorMessage text view, as after
        // a successful submit.
        return message == null ? null : message.getText().toString();
    }

    private static JSONObject newest(String user) throws Exception {
        // Sorting by new with limit 1 makes the first child the user's latest submission.
        return SiteListing.posts("/user/" + user + "/submitted.json?sort=new&limit=1").get(0);
    }

    @Test
    public void uploadsThePictureSubmitsItsLinkAndOpensMySubmittedList() throws Exception {
        open("bob", "hunter2", "redditpicshd");
        assertEquals(View.GONE, submit.findViewById(R.id.submit_link_button).getVisibility());
        assertEquals("Please select an image.", submitWith("No picture yet", null));

        pickPicture();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.submit_link_button).getVisibility());
        // This user is not asked for a captcha, so the field stays hidden.
        assertEquals(View.GONE, submit.findViewById(R.id.submit_link_captcha).getVisibility());
        assertEquals("Please provide a title.", submitWith("", null));

        submitWith("Red square", null);
        Intent mine = shadowOf(submit).getNextStartedActivity();
        assertEquals(PictureListActivity.class.getName(), mine.getComponent().getClassName());
        assertEquals("submitted", mine.getStringExtra("listType"));
        assertEquals("bob", mine.getStringExtra("subreddit"));
        // A successful submit opens the user's submitted list and closes the submit screen.
        assertTrue(submit.isFinishing());

        for (String plain : StandInServer.start().plainRequests) {
            // Every request the server saw in plain HTTP is checked, so none to the site host may
            // have gone unencrypted.
            assertFalse("session and modhash go over TLS: " + plain, plain.startsWith("www.reddit.com"));
        }

        JSONObject post = newest("bob");
        assertEquals("Red square", post.getString("title"));
        assertEquals("redditpicshd", post.getString("subreddit"));
        InputStream served = new URL(post.getString("url")).openStream();
        Bitmap uploaded = BitmapFactory.decodeStream(served);
        served.close();
        assertEquals(64, uploaded.getWidth());
        // The served image keeps the picked 64 × 48 size, so it was neither rotated nor scaled on
        // the way.
        assertEquals(48, uploaded.getHeight());

        // a second post at once hits the site's rate limit; wrong subreddits are refused first
        open("bob", "hunter2", "redditpicshd");
        pickPicture();
        // The same user submits again at once, so the server answers with its rate-limit message.
        assertEquals("you are trying to submit too fast. try again in 10 minutes.", submitWith("Again", null));
        open("bob", "hunter2", "nosuchplace");
        pickPicture();
        assertEquals("That subreddit does not exist.", submitWith("Lost", null));
        open("bob", "hunter2", "announcements");
        pickPicture();
        assertEquals("You are not allowed to post to that subreddit.", submitWith("Closed", null));
    }

    @Test
    public void loggingInOnTheScreenSetsUpTheForm() throws Exception {
        // Logging out first makes the screen open with its login dialog instead of the form.
        RedditConstants.doLogout(FPHttpClient.getGzipHttpClient(), RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubmitActivity.class);
        intent.putExtra("subreddit", "redditpicshd");
        submit = Robolectric.buildActivity(SubmitActivity.class, intent).setup().get();
        Ui.settle();
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.login_username_input)).setText("bob");
        ((EditText) login.findViewById(R.id.login_password_input)).setText("hunter2");
        login.findViewById(R.id.login_login_button).performClick();
        Ui.settle();
        // After logging in on this screen the label shows the target subreddit taken from the
        // intent.
        assertEquals("Submission goes to /r/redditpicshd", ((TextView) submit.findViewById(R.id.submit_reddit_label)).getText().toString());
        pickPicture();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.submit_link_button).getVisibility());
    }

    @Test
    public void aCaptchaIsAskedOfNewUsersAndAWrongAnswerRefused() throws Exception {
        open("newbie", "password2", "redditpicshd");
        pickPicture();
        ((EditText) submit.findViewById(R.id.submit_link_title)).setText("Typed");
        Ui.settle();
        assertEquals(View.VISIBLE, submit.findViewById(R.id.submit_link_captcha_image).getVisibility());
        assertEquals("Bad CAPTCHA. Try again.", submitWith("From a new user", "000000x"));

        // a second try on the same screen uploads the same picture again
        Field iden = SubmitActivity.class.getDeclaredField("mCaptchaIden");
        iden.setAccessible(true);
        // the answer a person reads off the captcha picture
        String answer = StandInServer.start().site.captchaAnswer((String) iden.get(submit));
        assertNotNull(answer);
        // The answer fits the screen's current captcha id, so the second submit on the same screen
        // succeeds with the picture already picked.
        submitWith("From a new user", answer);
        assertEquals("From a new user", newest("newbie").getString("title"));
    }

    @Test
    public void proUploadsGoThroughTheAuthorisedUploadForm() throws Exception {
        // Pro is marked before MainActivity is built, so whatever that screen does at start with
        // the pro state runs before the submit screen opens.
        BillingProcessor.markPurchased("redditpics_pro_upgrade");
        Robolectric.buildActivity(MainActivity.class).setup();
        open("alice", "password1", "pics");
        pickPicture();
        submitWith("Pro upload", null);
        JSONObject post = newest("alice");
        assertEquals("Pro upload", post.getString("title"));
        assertEquals("pics", post.getString("subreddit"));
        // A pro upload ends as an image link of this form on the image host rather than the site's
        // own image URL.
        assertTrue(post.getString("url").matches("http://i\\.imgur\\.com/up\\d+\\.jpg"));
    }
}
