/*
 * Cordova activity that opens a page from the book host in its web view: a contact form when the
 * intent carries erpid and lang, otherwise the online reader for the book id in bid. Links with
 * the host's scheme, host and port stay in the web view; other links go to an outside activity
 * through ACTION_VIEW. Page script can call closeWeb to finish the activity and goLine to share
 * text to an installed app, or open that app's store page if none matches.
 */
package com.example.phonegap1;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.priviVio.sj.R;

import java.io.File;
import java.util.List;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class OnlineActivity extends CordovaActivity {
	
	final String TAG = "OnlineActivity";

	private String BOOK_SERVER;
	private ProgressDialog pb;
	private String CO_FUP;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Both values come from string resources; app_host is the prefix for every URL built here
		// and the base that isBookServerUrl compares against.
		BOOK_SERVER = getResources().getString(R.string.app_host);
		CO_FUP = getResources().getString(R.string.co_fup);
	    
		Bundle extras	=	getIntent().getExtras();
		String url;
		// An erpid selects the contact page and then lang must be present too; otherwise bid must
		// be present.
		if ( extras.getCharSequence("erpid") !=null )
        {
            String erpid =  extras.getCharSequence("erpid").toString();
            String lang =  extras.getCharSequence("lang").toString();

            // 將語系代碼轉為 tw / cn / en
            if (lang.equals("TW:zh")) lang="tw";
            else if (lang.equals("CN:zh")) lang="cn";
            else lang="en";

            url = BOOK_SERVER+"/xform3_client/contact3.php?fup="+CO_FUP+"&erpid="+erpid+"&lang="+lang;
        }
        else {
            String bid = extras.getCharSequence("bid").toString();
            url=BOOK_SERVER+"mobiler/index.php?fup="+CO_FUP+"&bkid="+bid;
        }

		// After the load starts, this activity is exposed to page script under the name android,
		// so the @JavascriptInterface methods closeWeb and goLine can be called; the clients below
		// are then set on the same view.
		super.loadUrl(url);

        ((SystemWebView)appView.getEngine().getView()).addJavascriptInterface(this,"android");

        SystemWebView webView = (SystemWebView)appView.getEngine().getView();
        // The engine is needed to build Cordova's system clients.
        SystemWebViewEngine engine = (SystemWebViewEngine) webView.getCordovaWebView().getEngine();

        webView.setWebChromeClient(new SystemWebChromeClient(engine) {
            // JS confirm(), dialog, etc.
        });

        webView.setWebViewClient(new SystemWebViewClient(engine) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every branch returns true, so the WebView never follows a link itself: in-host
                // links are loaded explicitly and others go to the system.
                if (isBookServerUrl(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        // No app handles the link, so it is dropped with only a log line.
                        Log.d(TAG, "No activity for Url: " + url);
                    }
                }
                return true;
            }

			@Override 
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view,url);
			}

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, "onReceivedError Code: "+errorCode+" Description: "+description+" Url: "+failingUrl);
            }
        });

	}

    @Override
    public void onDestroy(){
        Log.d(TAG,"onDestroy()");
        try {
            super.onDestroy();
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public void closeWeb(){
        finish();
    }

    private boolean isBookServerUrl(String url) {
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(BOOK_SERVER);
        return target.getScheme() != null && target.getScheme().equalsIgnoreCase(base.getScheme())
                && target.getHost() != null && target.getHost().equalsIgnoreCase(base.getHost())
                && target.getPort() == base.getPort();
    }


    /**
     * Called when a message is sent to plugin.
     *
     * @param id            The message id
     * @param data          The message data
     * @return              Object or null
     */
    @Override
    public Object onMessage(String id, Object data) {
        Log.d(TAG,id);

        // When the page has finished loading, calls the page's assignWebView function.
        if (id.equals("onPageFinished")){
            //toJS
            appView.loadUrl("javascript:assignWebView()");
        }

        else if (id.equals("onReceivedError"))
            Log.d(TAG,"onReceivedError:"+data);

        return super.onMessage(id, data);
    }



	@JavascriptInterface
	public void goLine(String ss){
		
		//APP == LINE ?
		Log.e("Debug", "==  ----LINE-->   "+ss);
		// Shares ss as both subject and text, with no image.
		boolean cc = shareAPPIntent(this,"jp.naver.line.android",ss,ss,false,"");
		// No text-sharing activity matched the package, so opens its store page instead.
		if (!cc) {
			//download it ?
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=jp.naver.line.android");
			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			
			startActivity(i);
		}	
	}
    /**
     * Matches the first resolved activity whose package or class name, lowercased, contains type,
     * so type must be lowercase. Returns true once the intent is aimed at that package and started.
     */
    private boolean shareAPPIntent(Context context,String type,String msubject,String mtext, boolean imageType,String imageFile){
        final Intent share = new Intent(android.content.Intent.ACTION_SEND);
        boolean found = false;

        if (imageType) share.setType("image/*");
        else share.setType("text/plain");

        // Lists each activity that accepts SEND for the chosen type; the first whose package or
        // class name matches wins and the loop stops.
        final List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.toLowerCase().contains(type) || 
                		info.activityInfo.name.toLowerCase().contains(type) ) {
                	share.putExtra(Intent.EXTRA_SUBJECT, msubject);
                	share.putExtra(Intent.EXTRA_TEXT, mtext);
                	
                    if (imageType)
                    	share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imageFile)));
                    // Limits the intent to the matched package before starting it.
                    share.setPackage(info.activityInfo.packageName);
                    context.startActivity(share);
                    found = true;
                    break;
                }
            }
        }
        return found;
    }


}
