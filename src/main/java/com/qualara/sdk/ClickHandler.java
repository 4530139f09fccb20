/*
 * Works out what an ad click URL asks for and carries it out. handleClick unwraps a redirect
 * wrapper, then offers the URI in turn to the ad-connector parser, to the display view's API
 * connectors (or the rhythm bridge when there is no view), and to the legacy bridge. If none of
 * them claims it, built-in handlers are chosen by the shape of the URL: phone number, market link,
 * media file suffix, mailto, webcal, an rmb parameter or a YouTube link. Each static handler
 * passes a ClickEventType to recordEvent on the caller's CommandResult and may set handled to
 * false when it fails. handleUrl only classifies a URL and performs nothing.
 */
package com.qualara.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;

import com.qualara.sdk.display.RhythmDisplayAdView;
import com.qualara.sdk.display.VideoAdPlacement;
import com.qualara.sdk.video.RhythmVideoView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This is a class that handles click events on Ads.
 * 
 * In addition, you can access many of the individual handlers directly from here.
 *
 */
public class ClickHandler {
    
    /**
     * Each constant carries a numeric event id and two flags, userInitiated and deferred; for
     * example clickUrl is (10, true, true). Ids are not unique here, since openBrowser and
     * clickUrl both carry 10, so code that maps an id back to a constant cannot assume one
     * constant per id.
     */
    public static enum ClickEventType {
        none(0, false, false),
        event(2,false,false), 
        dismiss(3,true,false), 
        showDone(4,false,false), 
        hideDone(5,false,false), 
        pinAd(6,false,false), 
        unpinAd(7,false,false), 
        videoPause(8,false,false), 
        videoPlay(9,false,false), 
        openBrowser(10,true,false), 
        adConnector(110, false, false),
        clickUrl(10,true,true), 
        clickCall(11,true,false), 
        clickVideo(12,true,true), 
        clickAudio(13,true,false), 
        clickMarketplace(14,true,true), 
        clickMap(15,true,true), 
        clickEmail(16,true,false), 
        clickInteractiveVideo(17,true,true), 
        clickWebcal(18,true,false), 
        expand(19,true,false), 
        close(20,true,false), 
        hide(21,true,false), 
        show(22,true,false), 
        androidIntent(58,true,false), 
        endCard(61, true, false);
         
        /**
         * These are set once by the constructor and read only through the final getters below.
         */
        private final int eventId;
        private final boolean userInitiated;
		private final boolean deferred;
        
        
        private ClickEventType(int eventId, boolean userInitiated, boolean deferred) {
            this.eventId = eventId;
            this.userInitiated = userInitiated;
            this.deferred = deferred;
        }
        
        public final int getEventId() {
            return eventId;
        }
        
        public final boolean getUserInitiated() {
            return userInitiated;
        }
        
        public final boolean getDeferred() {
            return deferred;
        }
    }
    
    public static interface ClickCallback {
        /**
         * Called when the result of a click has been determined.
         */
        public void onClickResult(CommandResult result);
    }
    
    /**
     * A per-instance result; the static handlers never use it and write to the CommandResult they
     * are given instead.
     */
    public final CommandResult result = new CommandResult();

    
    
    /**
     * ACTION_DIAL opens the dialer with the number filled in rather than placing the call. No
     * exception is caught here, so a missing dialer surfaces to the caller, and handleClick's
     * catch turns that into handled false with event none.
     */
    public static void dialPhone(CommandResult result,Context context, String telephoneNumber) {
          result.recordEvent(ClickEventType.clickCall);

          String url;
          // Adds the scheme only when it is missing: "555-0100" becomes "tel:555-0100", while
          // "tel:555-0100" is kept as given.
          if (!telephoneNumber.startsWith("tel:")) {
            url = String.format("tel:%s", telephoneNumber);
          } else {
            url = telephoneNumber;
          }
          Intent intent = new Intent(Intent.ACTION_DIAL);
          intent.setData(Uri.parse(url));
          // NEW_TASK is required when the context may not be an Activity, such as an application
          // context.
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
    }

    /**
     * Play a video in fullscreen mode.
     */
    public static void playVideo(CommandResult result,Context context, String videoUrl) {
          result.recordEvent(ClickEventType.clickVideo);
          // The new view is returned only through result.videoView; this method adds it to no
          // layout, so whoever reads the result has to show it.
          RhythmVideoView videoView = new RhythmVideoView(context,VideoAdPlacement.preroll);
          result.videoView=videoView;
          videoView.setFullscreen(true);
          videoView.playVideoWithoutAd(videoUrl);
          // These skip-button settings are applied after playback has been requested, and a delay
          // of 0 means no wait before the skip button.
          videoView.setCustomSkipButton(false);
          videoView.setSkipButtonDelay(0);
    }

    /**
     * Play an audio clip in fullscreen mode.
     */
    public static void playAudio(CommandResult result,Context context, String audioUrl) {
          result.recordEvent(ClickEventType.clickAudio);
          // Uses the same player and settings as playVideo, but starts it with playAudio.
          RhythmVideoView videoView = new RhythmVideoView(context,VideoAdPlacement.preroll);
          result.videoView=videoView;
          videoView.setFullscreen(true);
          videoView.playAudio(audioUrl);
          videoView.setCustomSkipButton(false);
          videoView.setSkipButtonDelay(0);
    }
    
    /**
     * Opens the URL with ACTION_VIEW and lets the system pick the app. A missing handler throws to
     * the caller.
     */
    public static void openBrowser2(CommandResult result,Context context, String destinationUrl) {
    	result.recordEvent(ClickEventType.openBrowser);
          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(destinationUrl));
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          context.startActivity(intent);
    }

    
    /**
     * Launches another installed app named by the pkg query parameter and forwards the URI's other
     * query parameters to it. The URI must carry a query; if it has none, getQuery returns null
     * and the split throws. For "?cmd=androidIntent&pkg=com.x&data=foo&ref=ad", the collected keys
     * are [data, ref].
     */
    public static void launchAndroidIntent(CommandResult result,Context context, Uri uri) {
          result.recordEvent(ClickEventType.androidIntent);
          //- queryParameters in the URI which are not 'cmd', 'pkg' or 'label' will be extracted and passed to the intent in the Intent Extra
          
          String query = uri.getQuery();
          List<String> list = new ArrayList<String>();
          String[] filterlist = {"cmd", "pkg", "label"};
          // Pairs are split on '=' without a limit, so a value that contains '=' (as in "a=b=c")
          // gives three parts and that pair is skipped.
          String[] pairs = query.split("&");
          for (String pair : pairs) {
              String[] keyval = pair.split("=");
              if(keyval.length != 2)
                  continue;
              if(Arrays.asList(filterlist).contains(keyval[0]))
                  continue;
              // A key that appears twice is collected twice. getQueryParameter returns its first
              // value both times, so the same extra is written twice.
              list.add(keyval[0]);
              
          }

          String pkg =uri.getQueryParameter("pkg");
          // getLaunchIntentForPackage returns null when the package is not installed or has no
          // launchable activity, which leads to the handled=false branch.
          Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
            
          if (intent != null) {
          	
            // This is the only place in the file that sets handled to true.
            result.handled=true;
            
            //Set all the Extras which were included in the URI but not reserved words
            for(String key : list){
                if(key.equals("data")){
                	// The reserved key "data" becomes the intent's data URI rather than an extra.
                	intent.setData(Uri.parse(uri.getQueryParameter(key)));
                }else{
                	// Values are passed as String extras, as decoded by getQueryParameter.
                	intent.putExtra(key, uri.getQueryParameter(key));
                }
            }
            
            
          // We found the activity now start the activity
        	  context.startActivity(intent);
          }else{
        	  result.handled=false;
          }
		
    }


    /**
     * Open the Android Marketplace at the given URL.
     */
    public static void openMarketplace(CommandResult result,Context context, String url) {
          // Only ActivityNotFoundException is caught. In that case the user sees a short toast and
          // the result is marked unhandled.
          result.recordEvent(ClickEventType.clickMarketplace);
          Intent intent = new Intent(Intent.ACTION_VIEW);
          intent.setData(Uri.parse(url));
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try {
              context.startActivity(intent);
          } catch (ActivityNotFoundException e) {
              android.widget.Toast.makeText(context, "Sorry, could not open the Marketplace", android.widget.Toast.LENGTH_SHORT).show();
              result.handled=false;
          }
    }

    public static void sendEmail(CommandResult result,Context context, String to, String subject, String body) {
          result.recordEvent(ClickEventType.clickEmail);

          // ACTION_SEND leaves the choice of mail app to the system chooser.
          Intent intent = new Intent(Intent.ACTION_SEND);
          intent.setType("plain/text");

          // EXTRA_EMAIL expects a String array, so the single recipient is wrapped in a
          // one-element array.
          intent.putExtra(Intent.EXTRA_EMAIL, new String[] {to});
          intent.putExtra(Intent.EXTRA_SUBJECT, subject);
          intent.putExtra(Intent.EXTRA_TEXT, body);
          intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          try{
          	context.startActivity(intent);
          } catch (ActivityNotFoundException e) {
              // When no app can take the send intent, the user gets a toast and the result is
              // marked unhandled instead of the exception propagating.
              android.widget.Toast.makeText(context, "Sorry, mail is not enabled on this device", android.widget.Toast.LENGTH_SHORT).show();
              result.handled=false;
          }
    }

    /**
     * Play an interactive video, in fullscreen mode unless noFullScreen is set.
     */
    public static void playInteractiveVideo(CommandResult result,Context context, String requestId, String adId,boolean interactive,boolean noFullScreen) {
          result.recordEvent(ClickEventType.clickInteractiveVideo);
          // The interactive flag is copied onto the result for whoever reads it later; the player
          // here is not configured with it.
          result.interactive=interactive;
        
          RhythmVideoView videoView = new RhythmVideoView(context,VideoAdPlacement.preroll);
          result.videoView=videoView;
          // Fullscreen is the default, and it is skipped only when noFullScreen is true.
          if (!noFullScreen) {
              videoView.setFullscreen(true);
          }
          videoView.playInteractiveVideoAd(requestId, adId);
       
    }
    
    /**
     * Only records the webcal event; no intent is started for the calendar URL.
     */
    public static void handleWebcal(CommandResult result){
                    result.recordEvent(ClickEventType.clickWebcal);
    }
    public static void expandAd(CommandResult result,final RhythmDisplayAdView view, RhythmDisplayAdView.ExpandBounds bounds, RhythmDisplayAdView.CloseListener listener) {
          // The event is recorded before the state checks, so a failed expand still reports expand
          // with handled false.
          result.recordEvent(ClickEventType.expand);
        
        if (view == null) {
              Logger.debug("Attempted to expand a null ad view");
              result.handled=false;
          } else if (view.getState() == RhythmDisplayAdView.ViewState.DEFAULT) {
              view.expand(bounds, listener);
          } else {
              Logger.debug("Attempted to expand an ad view that was not in the default state (%s)", view.getState().name());
              result.handled=false;
          }
    }

    
    /**
     * Uses the same guard as expandAd, but delegates to mraidExpand with the given URI parser
     * instead of a close listener.
     */
    public static void mraidExpandAd(CommandResult result,final RhythmDisplayAdView view, RhythmDisplayAdView.ExpandBounds bounds, RhythmDisplayAdView.MraidUriParser parser) {
          result.recordEvent(ClickEventType.expand);
        
        if (view == null) {
              Logger.debug("Attempted to expand a null ad view");
              result.handled=false;
          } else if (view.getState() == RhythmDisplayAdView.ViewState.DEFAULT) {
              view.mraidExpand(bounds, parser);
          } else {
              Logger.debug("Attempted to expand an ad view that was not in the default state (%s)", view.getState().name());
              result.handled=false;
          }
    }
    
    /**
     * Closing applies only to an EXPANDED view; any other state is logged and marked unhandled.
     */
    public static void closeAd(CommandResult result,RhythmDisplayAdView view) {
          result.recordEvent(ClickEventType.close);
        
        if (view == null) {
              Logger.debug("Attempted to close a null ad view");
              result.handled=false;
          } else if (view.getState() == RhythmDisplayAdView.ViewState.EXPANDED) {
              view.close();
          }else{
              Logger.debug("Attempted to close an ad view that was not expanded");
              result.handled=false;
          }
      }
    
    /**
     * EXPANDED views are closed and DEFAULT views are hidden, but both outcomes record the close
     * event. Other states, such as HIDDEN, are marked unhandled.
     */
    public static void closeOrHideAd(CommandResult result,RhythmDisplayAdView view) {
          result.recordEvent(ClickEventType.close);
        
        if (view == null) {
              Logger.debug("Attempted to close a null ad view");
              result.handled=false;
          } else if (view.getState() == RhythmDisplayAdView.ViewState.EXPANDED) {
              view.close();
          } else if (view.getState() == RhythmDisplayAdView.ViewState.DEFAULT) {
              view.hide();
          }else{
              Logger.debug("Attempted to close an ad view that was not expanded");
              result.handled=false;
          }
    }
    
    /**
     * Hiding applies only from DEFAULT; an expanded view must be closed first.
     */
    public static void hideAd(CommandResult result,RhythmDisplayAdView view) {
          result.recordEvent(ClickEventType.hide);
        
        if (view == null) {
              Logger.debug("Attempted to hide a null ad view");
              result.handled=false;
          } else if (view.getState() == RhythmDisplayAdView.ViewState.DEFAULT) {
              view.hide();
          }else{
              Logger.debug("Attempted to hide an ad view that was not in the default state");
              result.handled=false;
          }
    }
    
    /**
     * Only a HIDDEN view can be shown; views in any other state are marked unhandled.
     */
    public static void showAd(CommandResult result,RhythmDisplayAdView view) {
          result.recordEvent(ClickEventType.show);
        
        if (view == null) {
              Logger.debug("Attempted to show a null ad view");
              result.handled=false;
          } else if (view.getState() == RhythmDisplayAdView.ViewState.HIDDEN) {
              view.show();
          }else{
              Logger.debug("Attempted to how an ad view that was already visible");
              result.handled=false;
          }
    }
    /*
     * Determines which command (if any) a URL carries, without performing it.
     */
    public static CommandResult handleUrl(String url) {
        // Fills in only eventType and label; handled and videoView are left as a new CommandResult
        // has them.
        CommandResult result=new CommandResult();
        
        // cmd and label keep these initial values when the URL lacks a scheme or host. For
        // example, "tel:555" has scheme "tel" and no host, so it ends up as clickUrl through the
        // fallback below.
        String cmd="";
        String label="";
        ClickEventType clickEventType=null;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (scheme != null && host != null) {
            cmd=uri.getQueryParameter("cmd");
            label=uri.getQueryParameter("label");
            // The wrapper is detected with contains, so the marker may appear anywhere in the URL.
            if (url.contains("http://redirect.example/redirect")) {
                uri = Uri.parse(url);
                
                String clickurl = uri.getQueryParameter("url");
                if (null != clickurl) {
                    url = clickurl;
                    // the wrapped URL is the one classified, when it has a scheme and a host
                    Uri target = Uri.parse(url);
                    // On Android, getQueryParameter throws for opaque URIs, so the inner URL is
                    // reclassified only when it is hierarchical with a scheme and host. Otherwise
                    // the wrapper's scheme, host, cmd and label stay in use, and only the logged
                    // url changes.
                    if (target.isHierarchical() && target.getScheme() != null && target.getHost() != null) {
                        uri = target;
                        scheme = target.getScheme();
                        host = target.getHost();
                        cmd = uri.getQueryParameter("cmd");
                        label = uri.getQueryParameter("label");
                    }
                }
            }
            
            
            // A rhythm scheme yields only adConnector, and only when cmd is "adConnector". Any
            // other cmd leaves the type null, so the fallback below turns it into clickUrl.
            if(scheme.equals("rhythm")){
                if("adConnector".equals(cmd)){
                    clickEventType=ClickEventType.adConnector;
                }
            }else if(scheme.equals("ormma")){
                clickEventType=eventTypeForCommand(host,uri);
            }else if(scheme.equals("mraid")){
                clickEventType=eventTypeForCommand(host,uri);
            }else if(host.equals("rhythm.sdk") && cmd != null){
                clickEventType=eventTypeForCommand(cmd,uri);
            }
        }
        // For these four view commands, a fixed label replaces any label query parameter.
        if(clickEventType==ClickEventType.expand){
            label="expand";
        }else if(clickEventType==ClickEventType.close){
            label="close(expanded)";
        }else if(clickEventType==ClickEventType.hide){
            label="hide";
        }else if(clickEventType==ClickEventType.show){
            label="show";
        }
        // Any other URL with a scheme counts as a plain click; ormma or mraid commands that are
        // not recognised stay null.
        if(clickEventType==null && scheme != null && !scheme.equals("ormma") && !scheme.equals("mraid")){
            clickEventType=ClickEventType.clickUrl;
        }
        result.eventType=clickEventType;
        result.label=label;
        Logger.info("****************************************************************************\n");
        Logger.info("*url="+url+"*");
        Logger.info("*scheme="+scheme+"*");
        Logger.info("*host="+host+"*");
        Logger.info("*cmd="+cmd+"*");
        Logger.info("*label="+label+"*");
        if(clickEventType!=null){
            Logger.info("*clickEventType="+clickEventType.eventId+":"+clickEventType+"*");
        }else{
            Logger.info("*clickEventType=isnull*");
        }
        Logger.info("****************************************************************************\n");
        return result;
    }
    
    /**
     * Maps a command name to its event type by exact, case-sensitive comparison, and returns null
     * for names it does not know. Several names share a type: "mail" and "mailto" both give
     * clickEmail, "itunes" gives clickMarketplace, and "open" gives clickUrl.
     */
    private static ClickEventType eventTypeForCommand(String cmd,Uri uri){
        ClickEventType clickEventType=null;
        if(cmd.equals("call")){
            clickEventType=ClickEventType.clickCall;
        }else if(cmd.equals("video")){
            clickEventType=ClickEventType.clickVideo;
        }else if(cmd.equals("audio")){
            clickEventType=ClickEventType.clickAudio;
        }else if(cmd.equals("browser")){
            clickEventType=ClickEventType.openBrowser;
        }else if(cmd.equals("androidIntent")){
            clickEventType=ClickEventType.androidIntent;
        }else if(cmd.equals("endcard")){
            clickEventType=ClickEventType.endCard;
        }else if(cmd.equals("itunes")){
            clickEventType=ClickEventType.clickMarketplace;
        }else if(cmd.equals("ivideo")){
            clickEventType=ClickEventType.clickInteractiveVideo;
        }else if(cmd.equals("webcal")){
            clickEventType=ClickEventType.clickWebcal;
        }else if(cmd.equals("mail")){
            clickEventType=ClickEventType.clickEmail;
        }else if(cmd.equals("mailto")){
            clickEventType=ClickEventType.clickEmail;
        }else if(cmd.equals("close")){
            clickEventType=ClickEventType.close;
        }else if(cmd.equals("hide")){
            clickEventType=ClickEventType.hide;
        }else if(cmd.equals("show")){
            clickEventType=ClickEventType.show;
        }else if(cmd.equals("open")){
            clickEventType=ClickEventType.clickUrl;
        }else if(cmd.equals("expand")){
            clickEventType=ClickEventType.expand;
        }else if(cmd.equals("dismiss")){
            clickEventType=ClickEventType.dismiss;
        }else if(cmd.equals("done")){
            // Only hide=yes selects hideDone; a missing parameter or any other value gives
            // showDone.
            clickEventType="yes".equals(uri.getQueryParameter("hide")) ? ClickEventType.hideDone : ClickEventType.showDone;
        } else if(cmd.equals("pin")){
            clickEventType=ClickEventType.pinAd;
        } else if(cmd.equals("unpin")){
            clickEventType=ClickEventType.unpinAd;
        } else if(cmd.equals("pause")){
            clickEventType=ClickEventType.videoPause;
        } else if(cmd.equals("play")){
            clickEventType=ClickEventType.videoPlay;
        }
        return clickEventType;
    }
        
    /**
     * Handles a click on an ad URL and performs the matching action.
     */
    public static CommandResult handleClick(String url, Context context,RhythmDisplayAdView displayView, String requestId, String adId) {
        
        Logger.info(" handle click *********************** %s", url);
        String label = null;
        CommandResult result =null;
        try {
            // Unlike handleUrl, the inner url replaces the outer one whatever its shape. The
            // wrapper's label is kept even when it has no url parameter.
            if (url.contains("http://redirect.example/redirect")) {
                Uri uri = Uri.parse(url);
                String clickurl = uri.getQueryParameter("url");
                label = uri.getQueryParameter("label");
                if (null != clickurl) {
                    url = clickurl;
                }
            }
            Uri uri = Uri.parse(url);
            // The bridge is fetched up front but is used only when there is no display view.
            RhythmWebBridge instance = (RhythmWebBridge) AdViewListener.CompliantStandard.rhythm.get();


            result = RhythmWebBridge.parseAdConnector(uri);
            if(result != null){
                // This early return skips the label handling at the end, so an ad-connector result
                // keeps whatever label parseAdConnector gave it.
                return result;
            }
            if(displayView != null){
            // The first connector that returns a non-null result wins, in the order that
            // getAPIConnectors supplies them.
            for (AdViewListener listener : displayView.getAPIConnectors()) {
                if ((result = listener.handleUri(uri,displayView,requestId,adId)) != null) {
                    break;
                }
            }
            }else{
                result = instance.resolveCommand(uri, context, null, requestId, adId);

            }
            if (result == null) {
                Logger.info("Click Handler --------- if not handled, let the legacy connector have a turn  %s ", url);

                LegacyWebBridge legacy = (LegacyWebBridge) AdViewListener.CompliantStandard.rhythmLegacy.get();
                // The legacy bridge gets a turn only when nothing earlier produced a result, and
                // it may receive a null display view.
                result = legacy.resolveCommand(uri,context,displayView, requestId, adId);
            }
            
            if (result == null) {
                // The built-in fallbacks below are tried in order, and the first match wins. For
                // example, a "tel:" URL is dialled before any market or media check.
                result = new CommandResult();
                if (isPhoneNumber(url)) {
                    dialPhone(result,context,url);

                } else if ("market".equals(uri.getScheme()) || "market.android.com".equals(uri.getHost())) {
                    openMarketplace(result,context,url);
                } else if (isVideo(uri.getPath())) {
                    playVideo(result,context, url);
                } else if (isAudio(uri.getPath())) {
                    playAudio(result,context, url);
                } else if ("mailto".equals(uri.getScheme())) {
                    // A URL that fails validation is marked unhandled without any mail intent
                    // being started.
                    if (!MailTo.isMailTo(uri.toString())) {
                        Logger.error("Mailto failed: %s is not a valid mailto: URL", uri.toString());
                        result.handled=false;
                    }else{
                        MailTo info = MailTo.parse(uri.toString());
                        sendEmail(result,context, info.getTo(), info.getSubject(), info.getBody());
                    }
                } else if ("webcal".equals(uri.getScheme())) {
                    handleWebcal(result);
                } else if (uri.isHierarchical() && uri.getQueryParameter("rmb") != null) {
                    result.recordEvent(ClickEventType.openBrowser);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                } else if (url.startsWith("vnd.youtube")) {
                    // This branch leaves the result's event as a new CommandResult has it.
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } else {
                    // Any URL not matched above is only recorded as a plain click here, and
                    // nothing is launched.
                    result.recordEvent(ClickEventType.clickUrl);
                    

                }
            }
            // A label from the redirect wrapper takes precedence over the URL's own label.
            if (label != null) {
                result.label = label;
            }
            if (uri.isHierarchical() && label == null) {
                Logger.info("In isHierarchical uri.getQueryParameter %s ",uri.getQueryParameter("label") );
                // When there is no wrapper label, the URL's label parameter is used, and it
                // overwrites any label a handler set, even with null.
                result.label = uri.getQueryParameter("label");
            }
        } catch (Throwable thrown) {
            Logger.error(thrown, "Error handling click url %s", url);
            if(result == null){
                result = new CommandResult();
            }
            result.handled=false;
            result.recordEvent(ClickEventType.none);
        }
        return result;
    }
    
    private static boolean isPhoneNumber(String url) {
        if (url == null) {
            return false;
        }
        if (url.indexOf(":") > 0 && !url.startsWith("tel")) {
            return false;
        }
        String number = url;
        // Only the exact lowercase "tel:" prefix is stripped before the characters are checked.
        if (url.startsWith("tel:")) {
            number = url.substring(4);
        }
        int length = number.length();
        for (int i = 0; i < length; i++) {
            char character = number.charAt(i);
            if (!Character.isDigit(character) && character != '-' && character != '+' && character != ' '
                    && character != '(' && character != ')' && character != '/') {
                return false;
            }
        }
        return true;
    }

    /**
     * The path must end with one of the listed suffixes, compared case-sensitively and without a
     * leading dot, so "/clip.MP4" does not match.
     */
    private static boolean isVideo(String url) {
        if (url == null) {
            return false;
        }
        for(String s:videoExtensions){
            if(url.endsWith(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same suffix rule as isVideo, but with the audio list.
     */
    private static boolean isAudio(String url) {
        if (url == null) {
            return false;
        }
        for(String s:audioExtensions){
            if(url.endsWith(s)){
                return true;
            }
        }
        return false;
    }

    /**
     * Order does not matter in these lists, because the first suffix that matches returns true.
     */
    private static final String[] videoExtensions = {"3gp", "mov", "avi", "qt", "mp4"};
    private static final String[] audioExtensions = {"mp3", "wav" };

}
