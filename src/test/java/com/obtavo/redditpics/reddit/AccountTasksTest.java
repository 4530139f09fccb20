/*
 * Runs the account tasks (login, vote, subscribe, subscription list, captcha check and captcha
 * download) through Tasks.run, so each one's onPostExecute has run before its result is checked.
 * All tasks share one gzip HttpClient and the application context, and login state is read back
 * from the static fields of RedditConstants. Scores and post names are read through SiteListing,
 * which lets a test compare what a task did against what the site now lists.
 */
package com.obtavo.redditpics.reddit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.obtavo.redditpics.RedditConstants;
import com.obtavo.redditpics.SiteListing;
import com.obtavo.redditpics.Tasks;

import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import standin.StandInRunner;
import standin.StandInServer;

@RunWith(StandInRunner.class)
public class AccountTasksTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The same client is given to every task in a test and to the logout and login calls.
     */
    private final HttpClient client = FPHttpClient.getGzipHttpClient();

    /**
     * Login state sits in static fields of RedditConstants and outlives a single test, so each
     * test begins by logging out.
     */
    @Before
    public void loggedOut() {
        RedditConstants.doLogout(client, context);
    }

    private void login(String user, String password) throws Exception {
        assertTrue(Tasks.run(new LoginTask(user, password, client, context)));
    }

    @Test
    public void loginKeepsTheSessionAndAWrongPasswordGivesTheSitesMessage() throws Exception {
        LoginTask wrong = new LoginTask("alice", "nope", client, context);
        // A wrong password makes the task return false and keeps the site's own error text in
        // _userError.
        assertFalse(Tasks.run(wrong));
        assertEquals("invalid password", wrong._userError);
        assertFalse(RedditConstants.isLoggedIn());

        login("alice", "password1");
        assertTrue(RedditConstants.isLoggedIn());
        assertEquals("alice", RedditConstants.LOGGED_IN_USERNAME);
        assertNotNull(RedditConstants.MOD_HASH);
        // While logged in, asking for a fresh modhash gives the same one that login stored.
        assertEquals(RedditConstants.MOD_HASH, RedditConstants.updateModHash(client));

        // a restart reads the saved session back
        RedditConstants.LOGGED_IN_USERNAME = null;
        // Rebuilds the logged-in user name from saved preferences after the static field was
        // cleared.
        RedditConstants.loadPreferences(context, client);
        assertEquals("alice", RedditConstants.LOGGED_IN_USERNAME);

        RedditConstants.doLogout(client, context);
        // After logout no modhash can be had, so the lookup returns null.
        assertNull(RedditConstants.updateModHash(client));
    }

    /**
     * Looks for the post among the 100 newest in the subreddit; if it is not there the test fails
     * with its name.
     */
    private int score(String name) throws Exception {
        for (JSONObject post : SiteListing.posts("/r/itookapicture/new.json?limit=100")) {
            if (post.getString("name").equals(name)) return post.getInt("score");
        }
        throw new AssertionError(name);
    }

    @Test
    public void aVoteAndItsTakeBackChangeTheScore() throws Exception {
        // The newest post is voted on, so it is sure to be among the 100 that score reads.
        String name = SiteListing.posts("/r/itookapicture/new.json?limit=1").get(0).getString("name");
        int before = score(name);
        // A vote made while logged out fails and leaves an error in _mUserError.
        VoteTask notLoggedIn = new VoteTask(name, 1, "itookapicture", client, context);
        assertFalse(Tasks.run(notLoggedIn));
        assertNotNull(notLoggedIn._mUserError);

        login("bob", "hunter2");
        // Votes replace one another rather than add up: from a score of 5, an upvote gives 6, a
        // downvote then gives 4, and a direction of 0 brings it back to 5.
        assertTrue(Tasks.run(new VoteTask(name, 1, "itookapicture", client, context)));
        assertEquals(before + 1, score(name));
        assertTrue(Tasks.run(new VoteTask(name, -1, "itookapicture", client, context)));
        assertEquals(before - 1, score(name));
        assertTrue(Tasks.run(new VoteTask(name, 0, "itookapicture", client, context)));
        assertEquals(before, score(name));
    }

    @Test
    public void aStaleModhashIsRenewedBeforeVoting() throws Exception {
        login("bob", "hunter2");
        String name = SiteListing.posts("/r/aww/new.json?limit=1").get(0).getString("name");
        // Clearing the stored modhash makes the vote task fetch a new one, which it stores again.
        RedditConstants.MOD_HASH = null;
        assertTrue(Tasks.run(new VoteTask(name, 1, "aww", client, context)));
        assertNotNull(RedditConstants.MOD_HASH);
        // Takes the vote back so the post's score returns to where it was.
        assertTrue(Tasks.run(new VoteTask(name, 0, "aww", client, context)));
    }

    @Test
    public void subscribingAddsTheSubredditToMySubscriptions() throws Exception {
        login("alice", "password1");
        ArrayList<String> before = Tasks.run(new GetRedditsTask(client, context));
        assertTrue(before.contains("pics"));
        assertFalse(before.contains("aww"));

        // the list just fetched is cached for a while; a subscribe drops it, so the next fetch shows it
        assertTrue(Tasks.run(new SubscribeTask("aww", client, context)));
        ArrayList<String> after = Tasks.run(new GetRedditsTask(client, context));
        assertTrue(after.contains("aww"));

        // A subreddit that does not exist makes the subscribe fail with the site's message in
        // mUserError.
        SubscribeTask unknown = new SubscribeTask("nosuchplace", client, context);
        assertFalse(Tasks.run(unknown));
        assertEquals("Subreddit does not exist.", unknown.mUserError);
    }

    @Test
    public void eachUsersSubredditListIsServedFromTheCacheWhileFresh() throws Exception {
        login("bob", "hunter2");
        ArrayList<String> bobs = Tasks.run(new GetRedditsTask(client, context));
        RedditConstants.doLogout(client, context);
        // the site refuses the list without a session; bob's cached copy still answers for bob
        RedditConstants.LOGGED_IN_USERNAME = "bob";
        // Equal lists show that bob's earlier list answered this fetch although nobody was logged
        // in.
        assertEquals(bobs, Tasks.run(new GetRedditsTask(client, context)));
        login("alice", "password1");
        // Alice gets a different list, so cached lists are kept apart by user.
        assertFalse(bobs.equals(Tasks.run(new GetRedditsTask(client, context))));
    }

    /**
     * Records the captcha iden the check found, through the saveState hook, so a test can read it
     * after the task ends.
     */
    private static class CaptchaCheck extends CaptchaCheckRequiredTask {
        String savedIden;

        CaptchaCheck(HttpClient client) {
            super("https://www.reddit.com/submit", client);
        }

        @Override
        protected void saveState() {
            savedIden = _mCaptchaIden;
        }
    }

    @Test
    public void captchaIsRequiredOnlyFromUsersTheSiteAsksItOf() throws Exception {
        login("alice", "password1");
        CaptchaCheck trusted = new CaptchaCheck(client);
        // For alice the check returns false and saveState leaves no iden recorded.
        assertFalse(Tasks.run(trusted));
        assertNull(trusted.savedIden);

        login("newbie", "password2");
        CaptchaCheck newbie = new CaptchaCheck(client);
        assertTrue(Tasks.run(newbie));
        assertNotNull(newbie.savedIden);
        // The server holds an answer for the iden the check received, so it is one the server
        // issued.
        assertNotNull(StandInServer.start().site.captchaAnswer(newbie.savedIden));

        Drawable captcha = Tasks.run(new CaptchaDownloadTask(newbie._mCaptchaUrl, client));
        assertNotNull(captcha);
        // The captcha image comes back wider than it is tall; an image name the server does not
        // know gives a null Drawable.
        assertTrue(captcha.getIntrinsicWidth() > captcha.getIntrinsicHeight());
        assertNull(Tasks.run(new CaptchaDownloadTask("https://www.reddit.com/captcha/unknown.png", client)));
    }
}
