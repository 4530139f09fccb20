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
 * Implements the native side of ORMMA.
 * The java portion injects the ormma bridge script into the ad and
 * handles the ormma:// commands sent back by it.
 * <p/>
 */
public class OrmmaConnector implements AdViewListener {

  /**
   * ClickHandler resolved once per connector through the ServiceLocator when the connector is
   * built.
   */
  final ClickHandler commands;

  public OrmmaConnector() {
    commands = ServiceLocator.instance.get(ClickHandler.class);
  }

  /**
   * Returns true for any markup and view; neither argument is inspected.
   */
  @Override
  public final boolean shouldHandle(final String adm, final RhythmDisplayAdView adView) {
    return true;
  }

  /**
   * Follows the same flow as the MRAID handler. It returns null for a null view or a scheme other
   * than ormma; otherwise it returns a fresh result and sends the page a completion call. Expand
   * differs in needing all four of x, y, width and height.
   */
  @Override
  public final CommandResult handleUrlCommand(final Uri uri, final RhythmDisplayAdView adView, final String requestId, final String adId) {
    /*
     * Received command should look like:
     * ormma://<ormma function name>[?parameters]
     * ex.
     * ormma://expand
     * ormma://open?url=http://google.com/
     */
    CommandResult result = null;
    RhythmDisplayAdView.ExpandBounds bounds = null;
    // Checked before the uri is read, so a null view yields null and the page gets no completion
    // call.
    if (adView == null) {
      Logger.warn("Attempted ORMMA command with null adView");
      return result;
    }

    final String scheme = uri.getScheme();
    // Comparing from the literal keeps a null scheme from throwing; such a URL returns null.
    if ("ormma".equals(scheme)) {
      final String command = uri.getHost();
      final Context context = adView.getContext();
      result = new CommandResult();

      // The bridge sends activate when an event gets its first listener and deactivate when it
      // loses its last one; both are accepted without action.
      if ("activate".equals(command)) {
        // do nothing
      } else if ("deactivate".equals(command)) {
        // do nothing
      } else if ("close".equals(command)) {
        // The page sends close only from the expanded or resized state.
        ClickHandler.closeAd(result, adView);
      } else if ("expand".equals(command)) {
        if (uri.getQueryParameter("x") != null && uri.getQueryParameter("y") != null &&
            uri.getQueryParameter("width") != null && uri.getQueryParameter("height") != null) {
          try {
            bounds = new RhythmDisplayAdView.ExpandBounds();
            bounds.x = Integer.parseInt(uri.getQueryParameter("x"));
            bounds.y = Integer.parseInt(uri.getQueryParameter("y"));
            bounds.width = Integer.parseInt(uri.getQueryParameter("width"));
            bounds.height = Integer.parseInt(uri.getQueryParameter("height"));
          } catch (final NumberFormatException e) {
            Logger.warn("Invalid ORMMA expand bounds");
            bounds = null;
          }
        }
        // Bounds may be null here; CloseListener.parse also reads the same uri.
        ClickHandler.expandAd(result, adView, bounds, RhythmDisplayAdView.CloseListener.parse(uri));
      } else if ("hide".equals(command)) {
        ClickHandler.hideAd(result, adView);
        // Only a successful hide is reported back, so the page's state checks for show and hide
        // follow the view.
        if (result.handled) {
          injectStateChange(adView);
        }
      } else if ("open".equals(command)) {
        result.setEventType(ClickHandler.ClickEventType.clickUrl);
        // The url is taken as sent, without sanitizing, and is null when absent; the result
        // carries it to the caller.
        result.url = uri.getQueryParameter("url");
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
        Util.sanitize(uri.getQueryParameter("url"));
        ClickHandler.handleWebcal(result);
      } else {
        // Unknown hosts are marked unhandled; the page still gets its completion call below.
        result.handled = false;
        Logger.info("ORMMA JS call with unknown command: %s", command);
      }

      // Lets the page send its next call. The bridge's nativeCallComplete clears its busy flag
      // when the queue is empty, or else passes the next queued URL to doNativeCall. The bridge
      // queues a call only while busy and only when console is undefined; otherwise each call goes
      // straight to RhythmJSBridge.process.
      adView.injectJavascript("ormma.internal.nativeCallComplete();");
    }

    return result;
  }

  @Override
  public final void injectBridgeScript(final RhythmDisplayAdView adView) {
    // Wraps the bridge the same way as the MRAID connector. The ormma source goes into a
    // single-quoted innerHTML after its single quotes are escaped, and the script element is
    // appended to the document head.
    final String script =
            "var scriptElement = document.createElement(\"script\");" +
            "scriptElement.setAttribute(\"type\",\"text/javascript\");" +
            "scriptElement.innerHTML = '" +
            ("(function(){" +
            "var s=window.ormma={};" +
            "s.internal=s.internal={};" +
            "var r=s.STATE={UNKNOWN:\"unknown\",DEFAULT:\"default\",RESIZED:\"resized\",EXPANDED:\"expanded\",HIDDEN:\"hidden\"};" +
            "var x=s.FEATURE={LEVEL1:\"level-1\",LEVEL2:\"level-2\",LEVEL3:\"level-3\",SCREEN:\"screen\"," +
                             "ORIENTATION:\"orientation\",HEADING:\"heading\",LOCATION:\"location\",SHAKE:\"shake\"," +
                             "TILT:\"tilt\",NETWORK:\"network\",SMS:\"sms\",PHONE:\"phone\",EMAIL:\"email\"," +
                             "CALENDAR:\"calendar\",CAMERA:\"camera\"};" +
            "var g=r.UNKNOWN;" +
            "var m={width:0,height:0};" +
            "var e={x:0,y:0,width:0,height:0};" +
            "var c={width:0,height:0};" +
            "var d={useBackground:false,backgroundColor:16777215,backgroundOpacity:1,isModal:false};" +
            "var t={\"level-1\":false,\"level-2\":false,\"level-3\":false,screen:false,orientation:false," +
                    "heading:false,location:false,shake:false,tilt:false,network:false,sms:false,phone:false," +
                    "email:false,calendar:false,camera:false};" +
            "var o=null;" +
            "var j=function(A,B){for(var z in B){if(B[z]==A){return true}}return false};" +
            "var w=function(A){var z=function(){};z.prototype=A;return new z()};" +
            "if(!Array.prototype.indexOf){" +
                "Array.prototype.indexOf=function(A,B){var z;if(!B){B=0}" +
                "for(z=B;z<this.length;z++){if(this[z]==A){return z}}return -1}}" +
            "var v=function(z,A){l.error.handlerFunction(z,A)};" +
            "var p=function(z){l.info.handlerFunction(z)};" +
            "var b=function(z){f(\"activate\",{event:z})};" +
            "var a=function(z){f(\"deactivate\",{event:z})};" +
            "var h={" +
                "x:function(z){return !isNaN(z)}," +
                "y:function(z){return !isNaN(z)}," +
                "width:function(z){return !isNaN(z)&&z>=0}," +
                "height:function(z){return !isNaN(z)&&z>=0}};" +
            "var q={" +
                "width:function(z){return !isNaN(z)&&z>=0&&z<=c.width}," +
                "height:function(z){return !isNaN(z)&&z>=0&&z<=c.height}};" +
            "var i={" +
                "useBackground:function(z){return(z===true||z===false)}," +
                "backgroundColor:function(z){return(typeof z==\"string\"&&z.substr(0,1)==\"#\"&&!isNaN(parseInt(z.substr(1),16)))}," +
                "backgroundOpacity:function(z){return !isNaN(z)&&z>=0&&z<=1}," +
                "isModal:function(z){return(z===true||z===false)}};" +
            "var n=function(E,z,D,C){if(C){if(E===undefined){v(\"Required object missing.\",D);return false}else{for(var B in z){if(E[B]===undefined){" +
              "v(\"Object missing required property \"+B,D);return false}}}}for(var A in E){if(!z[A]){v(\"Invalid property specified - \"+A+\".\",D)}else{" +
              "if(!z[A](E[A])){v(\"Value of property \"+A+\"<\"+E[A]+\"> is not valid type.\",D);return false}}}return true};" +
            "var y=[];" +
            "var u=false;" +
            "var f=function(){if(arguments.length<1){v(\"No command specified\",\"nativeCall\");return}var C=arguments[0];" +
              "var E=\"ormma://\"+C;var A=\"?\";for(var B=1;B<arguments.length;B++){" +
                "var D=arguments[B];if(typeof(D)===\"object\"){for(var z in D){if(D.hasOwnProperty(z)){" +
                    "E+=A+z+\"=\"+encodeURIComponent(D[z]);A=\"&\"}}}}if(u&&typeof console===\"undefined\"){y.push(E)}else{" +
                "u=true;s.internal.doNativeCall(E)}return false};" +
            "s.internal.nativeCallComplete=function(){" +
              "if(y.length===0){u=false}else{var z=y.shift();s.internal.doNativeCall(z)}};" +
            "s.internal.doNativeCall=function(z){RhythmJSBridge.process(z)};" +
            "var k=function(A){this.handlerFunction=A;var z=[];this.countListeners=function(){return z.length};" +
              "this.callListeners=function(B){for(var C=0;C<z.length;C++){z[C].apply({},B)}};this.addListener=function(B){" +
                "var C=z.indexOf(B);if(C==-1){z.push(B)}};this.removeListener=function(C){var B=z.indexOf(C);" +
                    "if(B!=-1){z.splice(B,1);return true}return false};this.removeAllListeners=function(){z.length=0}};" +
            "var l={" +
              "error:new k(function(z,A){this.callListeners([z,A])})," +
              "info:new k(function(z){this.callListeners([z])})," +
              "stateChange:new k(function(z){g=z;this.callListeners([g])})," +
              "sizeChange:new k(function(z){m=z;this.callListeners([m.width,m.height])})," +
              "screenChange:new k(function(z){o=z;this.callListeners([o.width,o.height])})," +
              "defaultPosition:new k(function(z){e=z})," +
              "maxSize:new k(function(z){c=z})," +
              "expandProperties:new k(function(A){for(var z in A){if(A.hasOwnProperty(z)){d[z]=A[z]}}})," +
              "supports:new k(function(A){t={};for(var z in x){if(x.hasOwnProperty(z)){t[x[z]]=j(x[z],A)}}})};" +
            "s.internal.getEventHandler=function(z){return l[z]};" +
            "s.internal.fireEvents=function(z){for(var B in z){if(z.hasOwnProperty(B)){var A=l[B];if(typeof A===\"undefined\"){v(\"Unknown event: \"+B,\"fireEvents\")}else{" +
              "try{A.handlerFunction(z[B])}catch(C){v(C.name+\":\"+C.message,\"fireEvents\")}}}}};" +
            "s.addEventListener=function(A,B){if(!A||!B){v(\"Both event and listener are required.\",\"addEventListener\")}else{var z=l[A];" +
              "if(!z){v(\"Unknown event: \"+A,\"addEventListener\")}else{if(z.countListeners()===0){b(A)}z.addListener(B)}}};" +
            "s.close=function(){" +
              "if((g!=r.EXPANDED)&&(g!=r.RESIZED)){v(\"Ad is not in expanded or resized state\",\"close\")}else{f(\"close\")}};" +
            "s.expand=function(A,z){if((g!=r.DEFAULT)&&(g!=r.RESIZED)){v(\"Ad is not in default or resized state\",\"expand\")}else{" +
              "if((typeof A===\"undefined\")||(n(A,h,\"expand\",true))){f(\"expand\",A,{url:z},d)}}};" +
            "s.getDefaultPosition=function(){return w(e)};" +
            "s.getExpandProperties=function(){return w(d)};" +
            "s.getMaxSize=function(){return w(c)};" +
            "s.getResizeProperties=function(){};" +
            "s.getSize=function(){return w(m)};" +
            "s.getState=function(){return g};" +
            "s.hide=function(){if(g!=r.DEFAULT){v(\"Ad is not in default state\",\"hide\")}else{f(\"hide\")}};" +
            "s.open=function(A,z){f(\"open\",{url:A,controls:z})};" +
            "s.playAudio=function(z,A){f(\"audio\",{url:z,properties:A})};" +
            "s.playVideo=function(z,A){f(\"video\",{url:z,properties:A})};" +
            "s.removeEventListener=function(z,A){if(!z){v(\"Must specify an event.\",\"removeEventListener\")}else{" +
            "if(A){if(!l[z].removeListener(A)){v(\"Listener not currently registered for event\",\"removeEventListener\")" +
            "}}else{l[z].removeAllListeners()}if(l[z].countListeners()===0){a(z)}}};" +
            "s.resize=function(A,z){};" +
            "s.setExpandProperties=function(z){if(n(z,i,\"setExpandProperties\")){d=z}};" +
            "s.setResizeProperties=function(z){};" +
            "s.show=function(){if(g!=r.HIDDEN){v(\"Ad is already visible\",\"show\")}else{f(\"show\")}};" +
            "s.supports=function(z){if(t[z]){return true}else{return false}};" +
            "s.getScreenSize=function(){return w(o)}})();")
            .replace("'", "\\'") +
            "';document.head.appendChild(scriptElement);";
      // The injected object starts in the unknown state, with zero sizes and every feature
      // unsupported, until fireEvents supplies values. fireEvents calls the handler named by each
      // key, which stores sizes, position, max size and expand properties or rebuilds the supports
      // map; unknown keys go to error listeners. The page refuses close unless expanded or
      // resized, expand unless default or resized, hide unless default and show unless hidden,
      // reporting an error instead of sending the call.
      adView.injectJavascript(script);
    }

  /**
   * Sends the first full description of the ad, then signals readiness. The ad's screen location
   * comes from getLocationOnScreen. The usable height is computed as in the MRAID connector, but
   * here the status bar height is also subtracted from the vertical position in both branches.
   */
  @Override
  public final void injectReadyState(final RhythmDisplayAdView adView) {
    final DisplayMetrics metrics = adView.getContext().getResources().getDisplayMetrics();

    final int[] pos = new int[2];
    adView.getLocationOnScreen(pos);
    int recalcHeight = metrics.heightPixels;

    int statusBarHeight = 0;
    if (adView.getContext() instanceof Activity) {
      final Window window = ((Activity)adView.getContext()).getWindow();
      final View decorView = window.findViewById(android.R.id.content);

      // The content view's top offset is taken as the status bar height; a value of 0 falls back
      // to the top of the visible display frame.
      statusBarHeight = decorView.getTop();
      Logger.info("@@@@@ statusBarHeight is %s", statusBarHeight);
      if (statusBarHeight == 0) {
        final Rect rectangle = new Rect();
        ((Activity)adView.getContext()).getWindow().getDecorView().getWindowVisibleDisplayFrame(rectangle);
        statusBarHeight = rectangle.top;
      }
      Logger.info("@@@@@ statusBarHeight is %s", statusBarHeight);
      recalcHeight = recalcHeight - statusBarHeight;
    } else {
      // Status bar height estimated from the screen density
      switch (metrics.densityDpi) {
        // Outside an Activity the height stays at heightPixels, but this estimate still shifts the
        // reported y; other densities leave it at 0.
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
          Logger.info("display", "Unknown density");
      }
      Logger.info("@@@@@ in else statusBarHeight is %s", statusBarHeight);
    }

    // Moves y below the status bar before scaling. For example, a view at screen y 300 with a
    // 50-pixel status bar on a density-2.0 screen reports defaultPosition y (300 - 50) / 2.0 =
    // 125, and x 40 becomes 20; the int cast truncates.
    pos[1] -= statusBarHeight;
    // sizeChange and defaultPosition use the ad's own width and height, while screenChange and
    // maxSize both get the screen width and usable height. Of the listed supports, only 'level-1'
    // is an ormma feature value, so in the page supports('level-1') becomes true and every other
    // feature, including audio and video, stays false.
    final String fireEvent = String.format("ormma.internal.fireEvents({ stateChange: '%s'," +
                                           " sizeChange: {width: %d, height: %d}," +
                                           " screenChange: {width: %d, height: %d}," +
                                           " maxSize: {width: %d, height: %d}," +
                                           " defaultPosition: {x: %d, y: %d, width: %d, height: %d}," +
                                           " supports: ['audio', 'video', 'level-1']});",
           RhythmDisplayAdView.ViewState.DEFAULT.name().toLowerCase(Locale.US),
          adView.getAdWidth(), adView.getAdHeight(),
          metrics.widthPixels, recalcHeight,
          metrics.widthPixels, recalcHeight,
          (int) (pos[0] / metrics.density),
          (int) (pos[1] / metrics.density), adView.getAdWidth(), adView.getAdHeight()
    );
    Logger.info("Default Dimensions **********" + fireEvent);
    adView.injectJavascript(fireEvent);

    // The bridge script does not define ORMMAReady, so this call relies on the ad's own page
    // supplying it. It runs after fireEvents, so the ad sees the values already filled in.
    adView.injectJavascript("ORMMAReady();");
  }

  /**
   * Calls the page's rhythmAdDisplayed hook only when the whole net.rnmd.sdk path and the function
   * exist, so pages without it skip the call without a script error. No viewable change is sent,
   * since the ormma bridge tracks none.
   */
  @Override
  public final void onAdDisplayed(final RhythmDisplayAdView adView) {
    final String jsIsAdDisplayed = "if (typeof net !== 'undefined' && net.rnmd && net.rnmd.sdk && net.rnmd.sdk.rhythmAdDisplayed !== undefined) " +
                                   "{net.rnmd.sdk.rhythmAdDisplayed(); }";
    adView.injectJavascript(jsIsAdDisplayed);
  }

  /**
   * Fires stateChange with the lower-cased view state. The page's handler stores it for the close,
   * expand, hide and show checks and calls listeners at once, without waiting for any ready
   * signal.
   */
  @Override
  public final void injectStateChange(final RhythmDisplayAdView adView) {
    final String fireEvent = String.format("ormma.internal.fireEvents({'stateChange': '%s'});",
           adView.getState().name().toLowerCase(Locale.US));
    Logger.debug("@@@@@@@@ in ORMMAConnector stateChanged... " + fireEvent);
    adView.injectJavascript(fireEvent);
  }

  /**
   * Names the page function that injectReadyState calls last.
   */
  @Override
  public final String getScriptName() {
    return "ORMMAReady";
  }
}
