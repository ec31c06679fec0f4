package net.talveren.android.pf.greeapp57503a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import jp.co.gree.adtracking.android.AdTrackingConnector;
import jp.gmotech.smaad.AdvSmaad;

import net.talveren.asdk.api.GreePlatform;
import net.talveren.asdk.api.auth.Authorizer;
import net.talveren.reward.sdk.GreeRewardFactory;

public class MusouSPSActivity extends Activity
{
    /**
     * Returns the engine bridge held by the layout's view, so it works only after onCreate has
     * built m_customLayout; every engine call in this activity goes through it.
     */
    public MusouSPSJni getJni()
    {
        return m_customLayout.mView.jni_;
    }

    @Override
    protected void onCreate( Bundle icicle )
    {
        MLog.d("Activity", "MusouSPSActivity::onCreate()");

        super.onCreate( icicle );

        final Intent intent = getIntent();
        final String action = intent.getAction();

        MLog.d( "Dbg", "action = [" + action +"]" );

        // The layout is created and initialized first because the WebView setup below and getJni()
        // both read from it.
        m_customLayout = new CustomFrameLayout( this );
        m_customLayout.onCreate( this );

        // When launched with ACTION_VIEW, the intent is marked with the OnBattleStart extra; the
        // data URI itself is only logged.
        if ( Intent.ACTION_VIEW.equals( action ) )
        {
            final Uri uri = intent.getData();
            MLog.d( "Dbg", "uri = [" + uri.toString() +"]" );
            intent.putExtra( "OnBattleStart", true );
        }

		// GreeSDK対応
        m_greeSDKModule = new GreeSDKModule( this );
        // Tracking calls run only in production builds; see callGreeAdsSDK.
        callGreeAdsSDK();

        // Custom購買モジュール初期化
        m_greeCustomPayment = new GreeCustomPayment( this );

        // The custom client routes every navigation through shouldOverrideUrlLoading and decides
        // when the WebView is shown.
        m_customLayout.m_webview.setWebViewClient( new CustomWebViewClient( ) );
        m_customLayout.m_webview.setScrollBarStyle( View.SCROLLBARS_INSIDE_OVERLAY );
        m_customLayout.m_webview.getSettings().setJavaScriptEnabled( true );

        setContentView( m_customLayout );

        // WebViewModeをOFFに
        m_isWebViewMode = false;
        // Both flags are static, so they are reset here for each new activity instance.
        m_isBattleMode = false;

        // メインスレッド用ハンドラの準備
        m_handler = new Handler();

        // メインスレッドでの処理制限を解除する
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // Permitting everything on the thread policy lets network or disk calls made on the main
        // thread run without StrictMode penalties.
        StrictMode.setThreadPolicy(policy);
    }


    /**
     * "GREEアプリ対応計測SDK(GREE Ads SDK)"の起動を行う。
     */
    public void callGreeAdsSDK() {
        MLog.d("Gree Ads", "callGreeAdsSDK() : BEGIN");

        // The resource string is compared as text, so tracking runs only when is_production_build
        // is exactly "true"; other builds just log BEGIN and END.
        if (getString(R.string.is_production_build).equals("true")) {
            MLog.d("Gree Ads", "callGreeAdsSDK() : is_production_build = true");

            //「アクティベーションのみ申請」をAPIより実行
            GreeRewardFactory.getActionInstance(this).sendAction(2856, "install", 0, "greeapp57503://start");
            //CV計測用Moduleの起動
            AdTrackingConnector.track(this.getApplicationContext());

            //CV計測用ModuleをSmaadの為に起動
            AdvSmaad Smaad = new AdvSmaad(this);
            Smaad.setCheck(true);
            Smaad.setRedirectScheme("YOUR_SMAAD_APP_ID","net.talveren.android.pf.greeapp57503a", "greeapp57503", "start");
            Smaad.doConv();
        }

        MLog.d("Gree Ads", "callGreeAdsSDK() : END");
    }

    @Override
    protected void onPause()
    {
        MLog.d("Activity", "Activity.onPause()");

        super.onPause();

        // A running download is cancelled without interrupting its thread; the progress handler
        // sees isCancelled() on its next 100 ms poll and reports result 1 to the engine.
        if ( _fileLoader != null )
        {
            _fileLoader.cancel(false);
        }
        // The engine view is paused and resumed together with the activity.
        m_customLayout.mView.onPause();

    }

    @Override
    protected void onResume()
    {
        MLog.d("Activity", "Activity.onResume()");

        super.onResume();

        m_customLayout.mView.onResume();
    }

    @Override
    protected void onDestroy()
    {
        MLog.d("Activity", "Activity.onDestroy()");

        // JNIのfinish()を呼び出しエンジン終了
        getJni().finish();
        // The activity's own teardown runs only after the engine's finish() has returned.
        super.onDestroy();
    }

    /**
     * Takes the back key and asks for confirmation instead of closing at once; all other keys and
     * key-up events fall through to the default handling.
     */
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        MLog.d("Activity", "MusouSPSActivity::onKeyDown() " + keyCode + ", " + event );

        if ( event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if ( keyCode == KeyEvent.KEYCODE_BACK )
            {
                // 確認ダイアログを出す
                final AlertDialog.Builder dialog = new AlertDialog.Builder( this )
                .setTitle( R.string.finish_dialog_title )
                .setMessage( R.string.finish_dialog_msg )
                .setPositiveButton( R.string.finish_dialog_button_yes, new DialogInterface.OnClickListener()
                {
                    public void onClick( DialogInterface dialog, int which )
                    {
                    	// Leaving while m_isBattleMode is set shows a long toast before the
                    	// activity closes.
                    	if( m_isBattleMode )
                    	{
                    		String str = getApplicationContext().getString( R.string.finish_dialog_leave_battle_msg );
                    		Toast toast = Toast.makeText( getApplicationContext(), str, Toast.LENGTH_LONG );
                    		toast.show();
                    	}
                        dialog.dismiss();
                        MusouSPSActivity.this.finish();
                    }
                })
                .setNegativeButton( R.string.finish_dialog_button_no, null );

                // ダイアログを表示
                dialog.show();
                // Returning true stops the default back behaviour; the activity closes only if the
                // positive button is pressed, and the negative button just dismisses the dialog.
                return true;
            }
        }
        return super.onKeyDown( keyCode, event );
    }

    class CustomWebViewClient extends WebViewClient
    {
        public CustomWebViewClient()
        {
            super();
        }

        private String getUrlParams( String url )
        {
            final int start_idx = url.indexOf( "?" );
            return url.substring( start_idx + 1 );
        }

        /**
         * Switches to battle mode: it updates the flags, detaches the WebView from the layout and
         * hands the query string to the engine. The engine call is queued on the view with
         * queueEvent instead of being made directly inside the WebView callback.
         */
        private void battleStart( WebView webview, String url )
        {
            final String params = getUrlParams( url );

            // Activityにバトルスタートを通知
            MusouSPSActivity.m_isWebViewMode = false;
            MusouSPSActivity.m_isBattleMode = true;

            // WebViewをレイアウトから取り出す
            m_customLayout.removeWebView();

            final MusouSPSView view = m_customLayout.mView;

            view.queueEvent( new Runnable()
            {
                public void run()
                {
                    getJni().onBattleStart( params );
                }
            });
        }

        // URLがmusouslashプロトコルか判定する
        public boolean isMusouSlashURL( String url ){
            // A null URL counts as no match; the test is a substring match, so the scheme may
            // appear anywhere in the URL.
            if( url == null ){
                return false;
            }

            if( isMatchSubString( url, "musouslash://" ) ){
                return true;
            }

            return false;
        }

        // 遷移時のコールバック
        public boolean shouldOverrideUrlLoading( WebView webview, String url )
        {
            // Returning true cancels the WebView's own load. The authorization check comes first,
            // so while logged out every navigation, musouslash links included, is dropped and a
            // login is requested instead.
            MLog.d("WEB", "shouldOverrideUrlLoading() : " + url );

            //Greeログインのチェック
            if ( isGreeAuthorized() == false ) {
                //再ログイン
                callLoginToGree();
                return true;
            }

            // Each musouslash action is found by substring match in this order: battle, shop,
            // gacha, furniture, logout, request, invite. A musouslash URL that matches none of
            // them falls through to the /error check and, failing that, returns false.
            if ( isMusouSlashURL( url ) ){
                // 遷移をキャンセルして通信で行うイベントの場合と比較する

                    if( isMatchSubString( url, "musouslash://battle" ) )
                    {
                        // バトルスタート
                        battleStart( webview, url );

                        return true;
                    }
                    else if( isMatchSubString( url, "musouslash://shop" ) )
                    {
                        // ごーるしょっぷ
                        final String params = getUrlParams( url );
                        GreeCustomPayment.callPayment( GreeCustomPayment.PAYMENT_TYPE_SHOP, params );

                        return true;
                    }
                    else if( isMatchSubString( url, "musouslash://gacha" ) )
                    {
                        // がちゃ
                        final String params = getUrlParams( url );
                        GreeCustomPayment.callPayment( GreeCustomPayment.PAYMENT_TYPE_GACHA, params );

                        return true;
                    }
                    else if( isMatchSubString( url, "musouslash://furniture" ) )
                    {
                        // 家具
                        final String params = getUrlParams( url );
                        GreeCustomPayment.callPayment( GreeCustomPayment.PAYMENT_TYPE_FURNITURE, params );

                        return true;
                    }
                    else if( isMatchSubString( url, "musouslash://logout" ) )
                    {
                        // Logout takes no parameters, unlike request and invite, which pass on the
                        // query string.
                        m_greeSDKModule.LogoutFromGree();

                        return true;
                    }
                    else if( isMatchSubString( url, "musouslash://request" ) )
                    {
                        final String params = getUrlParams( url );
                        m_greeSDKModule.Request( params );

                        return true;
                    }
                    else if( isMatchSubString( url, "musouslash://invite" ) )
                    {
                        final String params = getUrlParams( url );
                        m_greeSDKModule.Invite( params );

                        return true;
                    }
                }

            // Any URL containing "/error" cancels the load, shows the re-login toast and starts a
            // new login.
            if ( isMatchSubString( url, "/error" ) )
            {
                Toast toast = Toast.makeText( getApplicationContext(), R.string.re_login_message, Toast.LENGTH_LONG );
                toast.show();
                MusouSPSActivity.this.callLoginToGree();
                return true;
            }

            // Ordinary URLs return false so the WebView loads them itself.
            return false;
        }

        /**
         * Shows the progress bar for every page load; onPageFinished hides it again.
         */
        public void onPageStarted( WebView webview, String url, Bitmap favicon )
        {
            //ロード開始
            m_customLayout.showProgressBar( true );
        }

        public void onPageFinished( WebView webview, String url )
        {
            //ロード完了
            m_customLayout.showProgressBar( false );
            // In battle mode the WebView stays hidden and detached; only the progress bar is
            // turned off.
            if( !m_isBattleMode ) {
                //ページのロード完了後のみViewを表示させる
                if( m_customLayout.isWebViewParentNull() ){
                    // 少し待ってからWebViewをレイアウトに追加する
                 	try { Thread.sleep(100); } catch (InterruptedException e){}
                    // After battleStart removed the WebView, it is added back only once a page has
                    // finished loading, after a 100 ms pause on the calling thread, and then given
                    // focus.
                    m_customLayout.addWebView();
                    webview.requestFocus(View.FOCUS_DOWN);
                }

                // This undoes the INVISIBLE set by showBrowser when bShow is true, so the page
                // appears only once it has loaded.
                m_customLayout.setWebViewVisibility( View.VISIBLE );
                //WebViewがレイアウトに含まれている場合は再処理させる。
                m_customLayout.requestLayout();
                MLog.d("WEB", "onPageFinished : " + url );
            }

        }
    }

    private String addUrlParam( String srcUrl, String paramName, String param )
    {
        assert( srcUrl != null );

        if( paramName == null || param == null ){
            return srcUrl;
        }

        //paramNameが含まれるか判定
        //ない場合は追加する

        String firstParam = "?" + paramName + "=";
        String laterParam = "&" + paramName + "=";
        if( !isMatchSubString( srcUrl, firstParam) && !isMatchSubString( srcUrl, laterParam ) ){

            if( isMatchSubString( srcUrl, "?" ) ){
                srcUrl = srcUrl + "&" + paramName + "=" + param;
            }else{
                srcUrl = srcUrl + "?" + paramName + "=" + param;
            }
        }

        return srcUrl;
    }

    //GreeSDKに関するパラメータのUrlへの決め打ち設定。
    private String getGreeSDKUrlParams( String srcUrl )
    {
        // Urlのパラメータに、GreeSDKのオーセンティックの必要な情報を含める
    	final String hostName = getJni().GetHostName();
        // The URL is returned untouched when it does not contain the engine's host name or when
        // not authorized, so credentials are attached only to that host's URLs.
        if ( isMatchSubString( srcUrl, hostName ) == false || Authorizer.isAuthorized() == false  ){
            return srcUrl;
        }

        //ログイン済みかどうかの判定は、LocalUserIDをもってするので、値がnullでないかの判定
        final String localUserId = GreePlatform.getLocalUserId();
        if( localUserId == null){
            //ログインしてないのでトークンなど生成できないので、srcUrlそのまま返す
            return srcUrl;
        }

        final String oauth_token = Authorizer.getOAuthAccessToken();
        final String oauth_token_secret = Authorizer.getOAuthAccessTokenSecret();
        final int version = getJni().GetClientVersion();

        // トークンを平文で送らないよう、httpはhttpsにする
        srcUrl = srcUrl.replaceFirst( "^http://", "https://" );
        srcUrl = addUrlParam( srcUrl, "greeid", localUserId );
        srcUrl = addUrlParam( srcUrl, "oauth_token", oauth_token );
        srcUrl = addUrlParam( srcUrl, "oauth_token_secret", oauth_token_secret );
        srcUrl = addUrlParam( srcUrl, "version", String.valueOf(version) );

        return srcUrl;
    }

    /**
     * Posts the login to m_handler, which was created on the main thread in onCreate, so the login
     * runs there whichever thread calls this.
     */
    public void callLoginToGree() {

        m_handler.post( new Runnable() {

            @Override
            public void run() {

                m_greeSDKModule.LoginToGree();
            }
        });

    }

    public void jumpTopPage( boolean bShow ) {

        final String hostName = getJni().GetHostName();
        final String greeTarget = getJni().GetGreeTarget();
        final String url = "http://" + hostName + "/" + greeTarget + "/top.php";

        showBrowser( url, bShow );
    }

    /**
     * Counts as authorized only when the Authorizer reports authorization and a local user id
     * exists; either one alone counts as logged out.
     */
    public boolean isGreeAuthorized()
    {
        return Authorizer.isAuthorized() && (GreePlatform.getLocalUserId() != null) ;
    }

    /**
     * When logged out, this only requests a login and loads nothing. Otherwise it enters web view
     * mode and adds OAuth query parameters via getGreeSDKUrlParams. It then signs the final URL
     * into an Authorization header with the user token and the engine's consumer key and secret.
     */
    public void showBrowser( String url, boolean bShow )
    {
        if ( isGreeAuthorized() == false ) {
            callLoginToGree();
        }
        else {

            m_isWebViewMode = true;
            m_isBattleMode = false;

            // 認証情報を含めたURLを生成
            String urlStr = url;

            String oauthHeader = null;
            if( isGreeAuthorized() == true ){
                //Greeトークン、ログイン済みの場合のみ
                urlStr = getGreeSDKUrlParams( url );

                // If signing throws IOException, the header stays null and the page is loaded
                // without it.
                try {

                    String oauth_token = Authorizer.getOAuthAccessToken();
                    String oauth_token_secret = Authorizer.getOAuthAccessTokenSecret();


                    String ckey = getJni().GetGreeKey();
                    String csecret = getJni().GetGreeSecret();

                    oauthHeader = OAuthRequestHelper.getOAuth_AuthorizationHeader(
                            urlStr, oauth_token, oauth_token_secret, ckey, csecret);

                    MLog.d( "OAuth", "Authorization header created" );
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }

            Map<String, String> auth_map = null;

            if( oauthHeader != null ){
                 auth_map = new HashMap<String, String>();
                 auth_map.put( "Authorization", oauthHeader );
            }

            //Handlerの参照する値はFinalにする。
            final String url_ = urlStr;
            final Map<String, String> authMap_ = auth_map;
            final WebView webview = m_customLayout.m_webview;
            final CustomFrameLayout layout = m_customLayout;
            MLog.d( "WEB", "showBrowser() : " + url );

            // GL側からの呼び出しを考慮し、ハンドラを使う
            m_handler.post(
                    new Runnable() {
                        public void run() {
                            // The header variant of loadUrl is used only when signing produced a
                            // header.
                            if( authMap_ != null ){
                                webview.loadUrl(url_, authMap_);
                            }else{
                                webview.loadUrl(url_);
                            }

                            // Hiding the WebView right after starting the load keeps the old page
                            // off screen until onPageFinished makes it visible again.
                            if ( bShow ){
                                // 遷移前に非表示に切り替える
                                layout.setWebViewVisibility( View.INVISIBLE );
                                layout.requestLayout();
                            }

                        }
                    } );
        }
    }

    //部分文字列が含まれているかの判定。
    public boolean isMatchSubString( String originalString, String subString )
    {
        // A plain, case-sensitive indexOf test; an empty subString always matches because indexOf
        // returns 0.
        return (originalString.indexOf( subString ) != -1);
    }

    /**
     * Downloads <download host>/<target>/data/a/<filename> into DL_FILE_DIR on external storage.
     * It reports to the engine through NotifyDownloadResult: 5 if the directory cannot be created,
     * 0 with the byte count when the loader finishes, and 1 if the load was cancelled.
     */
    public void doDownloadFile( String filename )
    {

        // ローカルに保存
        // 場所: SDカード
        // パス: /Android/data/net.talveren.android.pf.greeapp57503a/files

        File f = Environment.getExternalStorageDirectory();

        // DL_FILE_DIR starts with '/', so it is appended straight onto the storage root path.
        String path = f.getAbsolutePath() + DL_FILE_DIR;

        File dir = new File( path );
        if ( dir.exists() == false )
        {
            if ( dir.mkdirs() == false )
            {
                // SDカードへの書き込み権限がないときなどの例外処理

                getJni().NotifyDownloadResult( 5, 0 );

                return ;
            }
        }

        final File outputFile = new File( dir, filename );

        String strHostName = getJni().GetDownLoadHostName();
        String strGreeTarget = getJni().GetGreeTarget();
        final String url = "http://" + strHostName + "/" + strGreeTarget + "/data/a/" + filename;
        MLog.i( "FileLoader URL:", url );
        // The loader is kept in a field so onPause can cancel it; each new call replaces the
        // earlier loader and handler.
        _fileLoader = new AsyncFileLoader( url, outputFile );

        // The handler polls the loader every 100 ms instead of getting a completion callback; each
        // message either schedules the next poll or reports the result once and stops.
        _progressHandler = new Handler() {
            @Override
            public void handleMessage( Message msg )
            {
                super.handleMessage( msg );

                // Cancellation is checked before status, so a cancelled loader reports 1 even
                // though its status also ends up FINISHED.
                if ( !_fileLoader.isCancelled() )
                {
                    if ( _fileLoader.getStatus() != AsyncTask.Status.FINISHED )
                    {
                        // 100ms毎にメッセージを送る
                        _progressHandler.sendEmptyMessageDelayed( 0, 100 );
                    }
                    else
                    {
                        // ダウンロード完了を通知
                        getJni().NotifyDownloadResult( 0, _fileLoader.getTotalByte() );
                    }
                }
                else
                {
                    // ファイルのロードをキャンセルしたとき
                    getJni().NotifyDownloadResult( 1, 0 );
                }
            }
        };

        // Polling starts right after execute, and the first check runs 100 ms later.
        _fileLoader.execute();

        // 100ms毎にメッセージを送る
        _progressHandler.sendEmptyMessageDelayed( 0, 100 );

        MLog.i( "FileLoader", "exec" );
    }

    /**
     * true clears FLAG_KEEP_SCREEN_ON so the screen may turn off; false sets it. The Jni callback
     * posts this to the main thread because it changes window flags.
     */
    public void setEnableSleep( boolean enableSleep ) {
        MLog.i( "Activity", "setEnableSleep : " + enableSleep );

        if ( enableSleep ) {
            this.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        } else {
            this.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
        }
    }

    /**
     * Holds both the engine view (mView) and the WebView; it is created in onCreate and used by
     * most methods.
     */
    CustomFrameLayout m_customLayout;

    /**
     * Created on the main thread in onCreate; every Runnable posted to it runs there.
     */
    Handler m_handler;
    private AsyncFileLoader _fileLoader = null;
    private Handler _progressHandler;

    GreeSDKModule m_greeSDKModule;
    GreeCustomPayment m_greeCustomPayment;

    /**
     * Static, so the values are shared across activity instances and can be read without one;
     * battleStart and showBrowser switch them.
     */
    public static boolean m_isWebViewMode = false;
    public static boolean m_isBattleMode = false;

    public static final String DL_FILE_DIR = "/Android/data/net.talveren.android.pf.greeapp57503a/files";
}
