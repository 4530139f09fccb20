package com.qualara.sdk;

import android.content.Context;
import android.net.Uri;

import com.qualara.sdk.display.RhythmDisplayAdView;
import com.qualara.sdk.util.Util;

public class RhythmWebBridge implements AdViewListener {

	final ClickHandler actions = ServiceLocator.instance.get(ClickHandler.class);

	public RhythmWebBridge() {
		
	}

	@Override
	public String getReadyEventName() {
		// Matches the RhythmReady() call that notifyReady injects.
		return "RhythmReady";
	}
	
	/**
	 * Injects the rhythm helper functions that creatives may use to interact
	 * with ads into the creative's JS engine.
	 */
	@Override
	public void injectRhythmScript(RhythmDisplayAdView adView) {
		// Reuses any existing window.rhythm object. urlEncode keeps letters, digits and -_.!~*'()
		// unchanged and turns a space into +. It percent-encodes other characters up to code 255
		// as two uppercase hex digits and replaces higher ones with +, so "a b&" becomes "a+b%26".
		// rhythmAPI skips arguments with falsy values, so an omitted label adds no parameter. The
		// final replace escapes single quotes because the script is then placed inside a
		// single-quoted JS string literal.
		String rhythmJavaScript = ("var rhythm=window.rhythm||{};" 
				+ "rhythm.urlEncode=function(e){var g=\"0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz-_.!~*'()\";var b=\"0123456789ABCDEF\";var f=\"\";for(var c=0;c<e.length;c++){var d=e.charAt(c);if(d==\" \"){f+=\"+\"}else{if(g.indexOf(d)!=-1){f+=d}else{var a=d.charCodeAt(0);if(a>255){f+=\"+\"}else{f+=\"%\";f+=b.charAt((a>>4)&15);f+=b.charAt(a&15)}}}}return f};" 
				+ "rhythm.rhythmAPI=function(c,b){var d=\"rhythm://rhythm.sdk?cmd=\"+c;for(var a in b){if(b[a]){d+=\"&\"+a+\"=\"+rhythm.urlEncode(b[a])}}RhythmJSBridge.process(d);return false};" 
				+ "rhythm.rhythmWebsite=function(b,a){var d;if(typeof(a)!=\"undefined\"){var c=b.indexOf(\"?\")>=0?\"&\":\"?\";d=b+c+\"label=\"+rhythm.urlEncode(a)}else{d=b}window.location=d;return false};" 
				+ "rhythm.rhythmCall=function(b,a){return rhythm.rhythmAPI(\"call\",{tel:b,label:a})};" 
				+ "rhythm.rhythmPlayVideo=function(b,a){return rhythm.rhythmAPI(\"video\",{url:b,label:a})};" 
				+ "rhythm.rhythmMarketPlace=function(b,a){return rhythm.rhythmAPI(\"itunes\",{url:b,label:a})};" 
				+ "rhythm.rhythmPlayAudio=function(b,a){return rhythm.rhythmAPI(\"audio\",{url:b,label:a})};" 
				+ "rhythm.rhythmEmail=function(d,c,a,b){return rhythm.rhythmAPI(\"mail\",{to:d,subject:c,body:a,label:b})};" 
				+ "rhythm.rhythmInteractiveVideo=function(b,a){return rhythm.rhythmAPI(\"ivideo\",{autoclose:b,autoplay:\"no\",label:a})};" 
				+ "rhythm.autoplayInteractiveVideo=function(b,a){return rhythm.rhythmAPI(\"ivideo\",{autoclose:b,autoplay:\"yes\",label:a})};" 
				+ "rhythm.rhythmWebcal=function(b,a){return rhythm.rhythmAPI(\"webcal\",{url:b,label:a})};" 
				+ "rhythm.expand=function(a){return rhythm.rhythmAPI(\"expand\",{label:a})};" 
				+ "rhythm.close=function(a){return rhythm.rhythmAPI(\"close\",{label:a})};" 
				+ "rhythm.rhythmShowDoneBar=function(a){return rhythm.rhythmAPI(\"done\",{hide:\"no\",label:a})};" 
				+ "rhythm.rhythmHideDoneBar=function(a){return rhythm.rhythmAPI(\"done\",{hide:\"yes\",label:a})};" 
				+ "rhythm.rhythmDismiss=function(a){return rhythm.rhythmAPI(\"dismiss\",{label:a})};" 
				+ "rhythm.rhythmVideoPause=function(a){return rhythm.rhythmAPI(\"pause\",{label:a})};" 
				+ "rhythm.rhythmVideoPlay=function(a){return rhythm.rhythmAPI(\"play\",{label:a})};" 
				+ "rhythm.rhythmReportEvent=function(a){return rhythm.rhythmAPI(\"event\",{label:a})};" 
				+ "rhythm.rhythmPinAd=function(a){return rhythm.rhythmAPI(\"pin\",{label:a})};" 
				+ "rhythm.rhythmUnpinAd=function(a){return rhythm.rhythmAPI(\"unpin\",{label:a})};").replace("'", "\\'");
		// The helpers are defined by appending a new script element to document.head.
		adView.injectJavascript("var scriptElement = document.createElement(\"script\");scriptElement.setAttribute(\"type\",\"text/javascript\");scriptElement.innerHTML = '" + rhythmJavaScript + "';document.head.appendChild(scriptElement);");
	}

	@Override
	public void notifyReady(RhythmDisplayAdView adView) {
		// Invokes the creative's own global RhythmReady function, the event named by
		// getReadyEventName.
		adView.injectJavascript("RhythmReady();");
	}

	/**
	 * Tells the creative that the ad is visible.
	 */
	@Override
	public void notifyAdVisible(RhythmDisplayAdView adView) {
		adView.injectJavascript("RhythmAdVisible();");
	}

	@Override
	public void onAdClosed(RhythmDisplayAdView adView) {
	}
	
	/**
	 * Returns the resulting CommandResult or null if the uri was not handled.
	 */
	@Override
	public CommandResult handleUri(Uri uri, RhythmDisplayAdView adView, String requestId, String adId) {
		return resolveCommand(uri, adView.getContext(), adView, requestId, adId);
	}
	
	/**
	 * Returns the resulting CommandResult or null if uri was not understood.
	 */
	public CommandResult resolveCommand(Uri uri, Context context, RhythmDisplayAdView adView, String requestId, String adId) {
		// Any other scheme, or a null scheme, yields null; calling equals on the literal avoids a
		// null pointer.
		if (!"rhythm".equals(uri.getScheme())) {
			return null;
		}
		return executeCommand(uri, context, adView, requestId, adId);
	}
	
	/**
	 * Returns a new result for every call that completes. A recognised command either delegates to
	 * a static ClickHandler method that fills in res or just records an event type. An unknown or
	 * missing cmd sets handled to false instead. Text arguments such as url, subject and body pass
	 * through Util.decode, while tel is passed as read.
	 */
	protected static CommandResult executeCommand(Uri uri, Context context, RhythmDisplayAdView adView, String requestId, String adId) {
		String command = uri.getQueryParameter("cmd");

		CommandResult res = new CommandResult();

		if ("call".equals(command)) {
			ClickHandler.dialPhone(res, context, uri.getQueryParameter("tel"));
		} else if ("video".equals(command)) {
			ClickHandler.playVideo(res, context, Util.decode(uri.getQueryParameter("url")));
		} else if ("audio".equals(command)) {
			ClickHandler.playAudio(res, context, Util.decode(uri.getQueryParameter("url")));
		} else if ("browser".equals(command)) {
			// No injected helper produces browser, androidIntent or endcard; a creative reaches
			// them by calling rhythm.rhythmAPI directly or by loading such a URI.
			ClickHandler.openBrowser2(res, context, Util.decode(uri.getQueryParameter("url")));
		} else if ("androidIntent".equals(command)) {
			ClickHandler.launchAndroidIntent(res, context, uri);
		} else if ("itunes".equals(command)) {
			// The android-market-url parameter takes precedence over url, which is the only one
			// the rhythmMarketPlace helper sends.
			String marketUrl = uri.getQueryParameter("android-market-url");
			if (marketUrl == null) {
				marketUrl = uri.getQueryParameter("url");
			}
			ClickHandler.openMarketplace(res, context, Util.decode(marketUrl));
		} else if ("mail".equals(command)) {
			ClickHandler.sendEmail(res, context, Util.decode(uri.getQueryParameter("to")), Util.decode(uri.getQueryParameter("subject")), Util.decode(uri.getQueryParameter("body")));
		} else if ("ivideo".equals(command)) {
			// Only the exact value yes enables autoclose or autoplay; any other or missing value
			// counts as no.
			ClickHandler.playInteractiveVideo(res, context, requestId, adId, "yes".equals(uri.getQueryParameter("autoclose")), "yes".equals(uri.getQueryParameter("autoplay")));
		} else if ("webcal".equals(command)) {
			String url = Util.decode(uri.getQueryParameter("url"));
			// handleWebcal receives only the result, so the decoded url is attached to it here.
			ClickHandler.handleWebcal(res);
			res.url = url;
		} else if ("expand".equals(command)) {
			ClickHandler.expandAd(res, adView, (RhythmDisplayAdView.ExpandBounds) null, (RhythmDisplayAdView.CloseListener) null);
		} else if ("close".equals(command)) {
			ClickHandler.closeAd(res, adView);
		} else if ("event".equals(command)) {
			res.setEventType(ClickHandler.ClickEventType.event);
		} else if ("dismiss".equals(command)) {
			res.setEventType(ClickHandler.ClickEventType.dismiss);
		} else if ("done".equals(command)) {
			// The bar is hidden only for hide=yes; any other value, or none, shows it.
			if ("yes".equals(uri.getQueryParameter("hide"))) {
				res.setEventType(ClickHandler.ClickEventType.hideDone);
			} else {
				res.setEventType(ClickHandler.ClickEventType.showDone);
			}
		} else if ("pin".equals(command)) {
			res.setEventType(ClickHandler.ClickEventType.pinAd);
		} else if ("unpin".equals(command)) {
			res.setEventType(ClickHandler.ClickEventType.unpinAd);
		} else if ("pause".equals(command)) {
			res.setEventType(ClickHandler.ClickEventType.videoPause);
		} else if ("play".equals(command)) {
			res.setEventType(ClickHandler.ClickEventType.videoPlay);
		} else if ("endcard".equals(command)) {
			res.setEventType(ClickHandler.ClickEventType.endCard);
		} else {
			res.handled = false;
			Logger.log("Rhythm JS call with unknown command: %s", command);
		}

		return res;
	}
	
	/**
	 * Returns null unless the URI has the rhythm scheme and cmd=adConnector. Otherwise the result
	 * carries the adConnector event type, plus the standard id when name exactly matches a
	 * CompliantStandard constant.
	 */
	public static CommandResult parseAdConnector(Uri uri) {
		CommandResult res = null;
		if ("rhythm".equals(uri.getScheme()) && "adConnector".equals(uri.getQueryParameter("cmd"))) {
			res = new CommandResult();
			res.setEventType(ClickHandler.ClickEventType.adConnector);
			
			String stdName = uri.getQueryParameter("name");

			// valueOf throws for a null or unknown name; that exception is swallowed, leaving
			// standard at its default while the event type is still returned.
			try {
				res.standard = CompliantStandard.valueOf(stdName).getStandardId();
				Logger.log("%s compliant creative detected", stdName);
			}
			catch (Exception e) {
			
			}
		}
		return res;
	}

	@Override
	public boolean logJsMessage(String message, RhythmDisplayAdView adView) {
		Logger.log("[JS LOG] %s", message);
		// Every console message is logged and reported as handled.
		return true;
	}

}
