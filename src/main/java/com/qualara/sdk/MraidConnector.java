package com.qualara.sdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;

import java.util.Locale;

import com.qualara.sdk.display.RhythmDisplayAdView;
import com.qualara.sdk.util.Util;

/**
 * Implements the native side of MRAID (v1.0).
 * The java portion injects the mraid bridge script into the ad and
 * handles the mraid:// commands sent back by it.
 */
public class MraidConnector implements AdViewListener {

  /**
   * ClickHandler resolved once per connector through the ServiceLocator when the connector is
   * built.
   */
  final ClickHandler commands;

  public MraidConnector() {
    commands = ServiceLocator.instance.get(ClickHandler.class);
  }

  /**
   * Returns false for any markup and view; neither argument is inspected.
   */
  @Override
  public final boolean shouldHandle(final String adm, final RhythmDisplayAdView adView) {
    return false;
  }

  @Override
  public final CommandResult handleUrlCommand(final Uri uri, final RhythmDisplayAdView adView, final String requestId, final String adId) {
    /*
     * Received command should look like:
     * mraid://<mraid function name>[?parameters]
     * ex.
     * mraid://expand
     * mraid://open?url=http://google.com/
     */
    CommandResult result = null;

    // Checked before the uri is read, so a null view yields null and the page gets no completion
    // call.
    if (adView == null) {
      Logger.warn("Attempted MRAID command with null adView");
      return result;
    }

    final String scheme = uri.getScheme();
    // Comparing from the literal keeps a null scheme from throwing; such a URL falls through to a
    // null result.
    if ("mraid".equals(scheme)) {
      final String command = uri.getHost();
      Logger.debug("MRAID cmd is %s", command);
      final Context context = adView.getContext();
      result = new CommandResult();

      // activate and deactivate are accepted but change nothing, so the result goes back as
      // constructed.
      if ("activate".equals(command)) {
        // do nothing
      } else if ("deactivate".equals(command)) {
        // do nothing
      } else if ("close".equals(command)) {
        // close goes through closeOrHideAd; the bridge's close call sends no parameters.
        ClickHandler.closeOrHideAd(result, adView);
      } else if ("expand".equals(command)) {
        RhythmDisplayAdView.ExpandBounds bounds = new RhythmDisplayAdView.ExpandBounds();
        if (uri.getQueryParameter("width") != null && uri.getQueryParameter("height") != null) {
          try {
            bounds.width = Integer.parseInt(uri.getQueryParameter("width"));
            bounds.height = Integer.parseInt(uri.getQueryParameter("height"));
            if (uri.getQueryParameter("x") != null && uri.getQueryParameter("y") != null) {
              bounds.x = Integer.parseInt(uri.getQueryParameter("x"));
              bounds.y = Integer.parseInt(uri.getQueryParameter("y"));
            } else {
              bounds.x = 0;
              bounds.y = 0;
            }
          } catch (final NumberFormatException e) {
            Logger.warn("Invalid MRAID expand bounds");
            bounds = null;
          }
        } else {
          bounds = null;
        }
        // Bounds may be null here; the same uri also goes to MraidUriParser.
        ClickHandler.mraidExpandAd(result, adView, bounds, RhythmDisplayAdView.MraidUriParser.parse(uri));
      } else if ("hide".equals(command)) {
        ClickHandler.hideAd(result, adView);
        // The page hears the new state only if the hide succeeded, so mraid.getState follows the
        // view.
        if (result.handled) {
          injectStateChange(adView);
        }
      } else if ("open".equals(command)) {
        result.setEventType(ClickHandler.ClickEventType.clickUrl);
        // The url is taken as sent, without sanitizing, and is null when the parameter is missing.
        // The result carries it for the caller to open.
        result.url = uri.getQueryParameter("url");

        // With no format arguments, String.format returns this text unchanged. Setting viewable
        // true fires viewableChange in the page only after ready has been received.
        final String viewable = String.format("mraid.internal.setProperties({viewable: true});");
        Logger.debug("@@@@@@@@ in MRAIDConnector viewable... " + viewable);
        adView.injectJavascript(viewable);
      } else if ("audio".equals(command)) {
        // Media URLs pass through Util.sanitize before playback.
        ClickHandler.playAudio(result, context, Util.sanitize(uri.getQueryParameter("url")));
      } else if ("video".equals(command)) {
        ClickHandler.playVideo(result, context, Util.sanitize(uri.getQueryParameter("url")));
      } else if ("show".equals(command)) {
        ClickHandler.showAd(result, adView);
        if (result.handled) {
          injectStateChange(adView);
        }
      } else if ("call".equals(command)) {
        // The tel parameter is passed on as received.
        ClickHandler.dialPhone(result, context, uri.getQueryParameter("tel"));
      } else if ("mail".equals(command)) {
        ClickHandler.sendEmail(result, context, Util.sanitize(uri.getQueryParameter("to")),
                           Util.sanitize(uri.getQueryParameter("subject")),
                           Util.sanitize(uri.getQueryParameter("body")));
      } else if ("webcal".equals(command)) {
        // The sanitized URL goes with the result, as for open.
        ClickHandler.handleWebcal(result);
        result.url = Util.sanitize(uri.getQueryParameter("url"));
      } else {
        // Unknown hosts are marked unhandled; the page still gets its completion call below.
        result.handled = false;
        Logger.info("MRAID JS call with unknown command: %s", command);
      }

      // Releases the page's call queue. The bridge sets a busy flag on each call and queues later
      // ones until this call arrives. It then either clears the flag or loads the next queued URL.
      // Without this call, every later mraid call would stay in the queue.
      adView.injectJavascript("mraid.internal.nativeCallComplete();");
    }

    return result;
  }

  @Override
  public final void injectBridgeScript(final RhythmDisplayAdView adView) {
    // Builds JavaScript that creates a script element, sets its innerHTML to the bridge source
    // inside single quotes and appends it to the document head. Only the bridge source has its
    // single quotes escaped, so a quote in it cannot end the innerHTML literal early.
    String script =
          "var scriptElement = document.createElement(\"script\");" +
          "scriptElement.setAttribute(\"type\",\"text/javascript\");" +
          "scriptElement.innerHTML = '" +
          ("(function(){" +
          "var q=window.mraid={};" +
          "q.internal=q.internal={};" +
          "var o=q.STATE={LOADING:\"loading\",DEFAULT:\"default\",EXPANDED:\"expanded\",HIDDEN:\"hidden\"};" +
          "var h=false;var e=o.LOADING;var b=\"inline\";var i=false;" +
          "var g={width:0,height:0,useCustomClose:false,isModal:true};" +
          "var l=false;" +
          "var n=[];" +
          "var j=\"none\";" +
          "var k=function(s){var r=function(){};r.prototype=s;return new r()};" +
          "if(!Array.prototype.indexOf){" +
            "Array.prototype.indexOf=function(s,t){var r;if(!t){t=0}for(r=t;r<this.length;r++){if(this[r]==s){return r}}return -1}}" +
          "var m=function(r,s){c.error.handlerFunction(r,s)};" +
          "var d=function(){if(arguments.length<1){m(\"No command specified\",\"nativeCall\");return}var u=arguments[0];" +
            "var w=\"mraid://\"+u;var s=\"?\";for(var t=1;t<arguments.length;t++){var v=arguments[t];if(typeof(v)===\"object\"){" +
                "for(var r in v){if(v.hasOwnProperty(r)){w+=s+r+\"=\"+encodeURIComponent(v[r]);s=\"&\"}}}}" +
            "q.internal.doNativeCall(w);return false};" +
          "q.internal.doNativeCall=function(r){if(l){n.push(r)}else{l=true;window.location=r}};" +
          "q.internal.nativeCallComplete=function(){" +
            "if(n.length===0){l=false;return}var r=n.shift();window.location=r};" +
          "var f={width:function(r){return !isNaN(r)},height:function(r){return !isNaN(r)},useCustomClose:" +
              "function(r){return(r===true||r===false)},isModal:function(r){return(r===true)}};" +
          "var a=function(w,r,v,u){if(u){if(w===undefined){m(\"Required object missing.\",v);return false}else{" +
            "for(var t in r){if(w[t]===undefined){m(\"Object missing required property \"+t,v);return false}}}}for(var s in w){" +
          "if(!r[s]){" +
            "m(\"Invalid property specified - \"+s+\".\",v);return false}else{if(!r[s](w[s])){" +
              "m(\"Value of property \"+s+\"<\"+w[s]+\"> is not valid type.\",v);return false}}}return true};" +
          "var p=function(s){this.handlerFunction=s;var r=[];this.countListeners=function(){return r.length};" +
            "this.callListeners=function(t){for(var u=0;u<r.length;u++){r[u].apply({},t)}};this.addListener=function(t){" +
                "var u=r.indexOf(t);if(u==-1){r.push(t)}};" +
            "this.removeListener=function(u){" +
              "var t=r.indexOf(u);if(t!=-1){r.splice(t,1);return true}return false};" +
            "this.removeAllListeners=function(){r.length=0}};" +
          "var c={" +
            "ready:new p(function(){this.callListeners([])})," +
            "error:new p(function(r,s){this.callListeners([r,s])})," +
            "stateChange:new p(function(r){this.callListeners([r])})," +
            "viewableChange:new p(function(r){this.callListeners([r])})};" +
          "q.internal.getEventHandler=function(r){return c[r]};" +
          "q.internal.bufferedLog=function(){return j};" +
          "q.internal.setProperties=function(s){for(var r in s){" +
            "if(r===\"state\"){e=s[r];if(h){" +
                "c.stateChange.handlerFunction(e)}}else{if(r===\"expandWidth\"){g.width=s[r]}else{if(r===\"expandHeight\"){" +
              "g.height=s[r]}else{if(r===\"viewable\"){i=s[r];if(h){c.viewableChange.handlerFunction(i)}}else{if(r===\"placementType\"){" +
            "b=s[r]}else{if(r===\"ready\"){if(!h){h=true;c.ready.handlerFunction()}}}}}}}}};" +
      "q.getVersion=function(){return\"1.0\"};" +
      "q.getPlacementType=function(){return b};" +
      "q.isViewable=function(){return i};" +
      "q.addEventListener=function(s,t){if(!s||!t){" +
          "m(\"Both event and listener are required.\",\"addEventListener\")}else{var r=c[s];" +
            "if(!r){m(\"Unknown event: \"+s,\"addEventListener\")}else{r.addListener(t)}}};" +
          "q.expand=function(r){if(r===null||r===undefined){d(\"expand\",g)}else{var s={};s.URL=r;d(\"expand\",s,g)}};" +
          "q.close=function(){d(\"close\")};q.getExpandProperties=function(){return k(g)};" +
          "q.getState=function(){return e};" +
          "q.open=function(r){d(\"open\",{url:r})};" +
          "q.removeEventListener=function(r,s){" +
            "if(!r){m(\"Must specify an event.\",\"removeEventListener\")}else{" +
            "if(s){if(!c[r].removeListener(s)){m(\"Listener not currently registered for event\"," +
                "\"removeEventListener\")}}else{c[r].removeAllListeners()}}};" +
          "q.setExpandProperties=function(r){r.isModal=true;if(a(r,f,\"setExpandProperties\")){g=r}};" +
          "q.useCustomClose=function(){g.useCustomClose=true}})();")
          .replace("'", "\\'") +
          "';document.head.appendChild(scriptElement);";
    adView.injectJavascript(script);
  }

  /**
   * Sends the view's current state lower-cased with Locale.US, so EXPANDED becomes 'expanded'
   * under any default locale. Before ready, the page stores the state silently; after ready it
   * also fires stateChange.
   */
  @Override
  public final void injectStateChange(final RhythmDisplayAdView adView) {
    final String script = String.format("mraid.internal.setProperties({state: '%s'});",
           adView.getState().name().toLowerCase(Locale.US));
    Logger.debug("@@@@@@@@ in MRAIDConnector stateChanged... " + script);
    adView.injectJavascript(script);
  }

  /**
   * Computes the usable screen height and sends it as the expand size, then sends ready. Inside an
   * Activity the height is heightPixels minus the status bar, so 1280 with the content view
   * starting at 50 gives an expandHeight of 1230. Otherwise the full heightPixels is sent.
   */
  @Override
  public final void injectReadyState(final RhythmDisplayAdView adView) {
    final DisplayMetrics metrics = adView.getContext().getResources().getDisplayMetrics();

    int recalcHeight = metrics.heightPixels;

    if (adView.getContext() instanceof Activity) {
      final Window window = ((Activity)adView.getContext()).getWindow();
      final View decorView = window.findViewById(android.R.id.content);

      // The content view's top offset is taken as the status bar height; a value of 0 falls back
      // to the top of the visible display frame.
      int statusBarHeight = decorView.getTop();
      Logger.info("@@@@@ statusBarHeight is %s", statusBarHeight);
      if (statusBarHeight == 0) {
        final Rect rectangle = new Rect();
        ((Activity)adView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        statusBarHeight = rectangle.top;
      }
      Logger.info("@@@@@ statusBarHeight is %s", statusBarHeight);
      recalcHeight = recalcHeight - statusBarHeight;

    } else  {
      // Status bar height estimated from the screen density; only logged here
      int statusBarHeight = 0;
      switch (metrics.densityDpi) {
        case DisplayMetrics.DENSITY_LOW:
          statusBarHeight = 19;
          break;
        case DisplayMetrics.DENSITY_MEDIUM:
          statusBarHeight = 25;
          break;
        case DisplayMetrics.DENSITY_HIGH:
          statusBarHeight = 38;
          break;
        default:
          // Other densities leave the estimate at 0.
          Logger.info("display", "Unknown density");
      }
      Logger.info("@@@@@ in else statusBarHeight is %s", statusBarHeight);
    }

    Logger.info("MRAIDConnector", "--------- In MRAIDConnector ready");
    // The expand size is sent as quoted strings, so the page stores text such as '720' rather than
    // numbers. viewable is sent as the boolean false.
    final String script = String.format("mraid.internal.setProperties({state: '%s', expandWidth: '%d', expandHeight: '%d', viewable: %s, placementType: '%s'});",
          RhythmDisplayAdView.ViewState.DEFAULT.name().toLowerCase(Locale.US),
          metrics.widthPixels, recalcHeight,
          "false",
          "inline");
    Logger.info("Default Dimensions **********" + script);
    Logger.debug("@@@@@@@@ in MRAIDConnector stateChanged... " + script);
    // These properties go out before ready, so ready listeners already see the default state,
    // expand size and placement. Because ready has not arrived yet, this state and viewable value
    // fire no change events.
    adView.injectJavascript(script);

    // The page acts on ready only once: it sets its ready flag and fires ready listeners, and it
    // ignores any later ready value.
    adView.injectJavascript("mraid.internal.setProperties({ready: true});");
    Logger.debug("=== === === Injected the ready event");
  }

  /**
   * Calls the page's rhythmAdDisplayed hook when that function is defined, then marks the ad
   * viewable. That fires viewableChange in the page if ready has already been sent.
   */
  @Override
  public final void onAdDisplayed(final RhythmDisplayAdView adView) {
    final String jsIsAdDisplayed = "if (net.rnmd.sdk.rhythmAdDisplayed !== undefined) " +
                                   "{net.rnmd.sdk.rhythmAdDisplayed(); }";
    adView.injectJavascript(jsIsAdDisplayed);

    final String viewable = String.format("mraid.internal.setProperties({viewable: true});");
    Logger.debug("@@@@@@@@ in MRAIDConnector viewable... " + viewable);
    adView.injectJavascript(viewable);
  }

  @Override
  public final String getScriptName() {
    return "mraid.js";
  }
}
