/*
 * Builds the app's root frame: onCreate stores the activity, adds a MusouSPSView as the base
 * child, and builds a RelativeLayout that is not yet attached. That layout holds a web view under
 * a black title bar with reload and top-page buttons, a centered progress bar and a status bar.
 * addWebView and removeWebView attach and detach that layout, so the web UI can be laid over the
 * base view and taken off again. Every other instance method uses fields that onCreate sets, so it
 * must run first.
 */
package net.talveren.android.pf.greeapp57503a;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.talveren.asdk.api.ui.StatusBar;

public class CustomFrameLayout extends FrameLayout {
	 /**
	  * The RelativeLayout rules below refer to these ids: the web view sits BELOW id 1 and the top
	  * button LEFT_OF id 3.
	  */
	 public static final int VIEW_ID_TitleBar = 1;
	 public static final int VIEW_ID_WebView = 2;
	 public static final int VIEW_ID_ReloadButton = 3;
	
	
	/**
	 * Set only in onCreate and used as the Context for every view built here; null before that.
	 */
	MusouSPSActivity m_activity;
	MusouSPSView mView;

	RelativeLayout m_relWebViewLayout;	
	RelativeLayout m_titleBar;
	
	ImageButton m_reloadButton;
	ImageButton m_topButton;
	TextView m_titleText;
	ProgressBar m_progressBar;
	
	StatusBar m_greeStatusBar;
	
	WebView m_webview;
	
	public CustomFrameLayout(Context context) {
		super(context);
	}

	/**
	 * Multiplies by scaledDensity, which also follows the user's font scale, e.g. 32 dp at
	 * scaledDensity 2.0 gives 64.0; callers cut off the fraction with an int cast.
	 */
	public static float dip2Px(Activity activity, float dipValue){
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dipValue * dm.scaledDensity;
	}
	
	protected void onCreate(MusouSPSActivity activity) {
		MLog.d("View", "CustomFrameLayout::onCreate()");					
		
		m_activity = activity;						

		mView = new MusouSPSView(m_activity, m_activity.getApplication(), false, 16, 0);
		
		// Only builds the web layout; it stays detached until addWebView is called.
		if(!CreateWebViewLayout()) {
			MLog.e("CustomFrameLayout", "CustomFrameLayout::CreateWebViewLayout() failed.");
		}
		
		// The base view is the only child at first.
		addView(mView);
	}
	
	private boolean CreateWebViewLayout() {
		m_relWebViewLayout = new RelativeLayout(m_activity);
		
		m_webview = new WebView(m_activity);		
		m_titleBar = new RelativeLayout(m_activity);
		
		m_reloadButton = new ImageButton(m_activity);
		m_topButton = new ImageButton(m_activity);

		m_greeStatusBar = new StatusBar(m_activity, 2, false);
		
		// Sizes are given in dp so the bar keeps its size on every screen, e.g. scaledDensity 1.5
		// gives a 48 px bar and buttons with 9 px margins.
		int TITLE_BAR_H = (int)dip2Px(m_activity, 32f);
		int BUTTON_H = (int)dip2Px(m_activity, 32f);
		int BUTTON_RIGHT_MARGIN = (int)dip2Px(m_activity, 6f);

		m_webview.setId(VIEW_ID_WebView);
		
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The title bar gets its id further down; RelativeLayout resolves the rule when it
		// measures, so the web view fills the space under the bar.
		params1.addRule(RelativeLayout.BELOW, VIEW_ID_TitleBar);		
		m_relWebViewLayout.addView(m_webview, params1);	
		
		m_progressBar = new ProgressBar(m_activity);
		RelativeLayout.LayoutParams params_ProgressBar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params_ProgressBar.addRule(RelativeLayout.CENTER_VERTICAL);
		params_ProgressBar.addRule(RelativeLayout.CENTER_HORIZONTAL);		
		// INVISIBLE rather than GONE keeps its place centered; showProgressBar toggles it.
		m_progressBar.setVisibility(View.INVISIBLE);  
		m_relWebViewLayout.addView(m_progressBar, params_ProgressBar);

		//CREATE_BUTTON_IMAGE
		m_reloadButton = new ImageButton(m_activity);
		m_reloadButton.setImageResource(R.drawable.ic_menu_refresh);
		// With no background or padding the icon fills the BUTTON_H square.
		m_reloadButton.setBackgroundDrawable(null);
		m_reloadButton.setPadding(0, 0, 0, 0);
		// The top button is placed LEFT_OF this id, so the id must be set.
		m_reloadButton.setId(VIEW_ID_ReloadButton);
		
		RelativeLayout.LayoutParams params_ReloadButton = new RelativeLayout.LayoutParams(
				BUTTON_H, BUTTON_H);
		params_ReloadButton.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		params_ReloadButton.addRule(RelativeLayout.CENTER_VERTICAL);
		params_ReloadButton.rightMargin = BUTTON_RIGHT_MARGIN;
		m_titleBar.addView(m_reloadButton, params_ReloadButton);
		
		m_topButton = new ImageButton(m_activity);
		m_topButton.setImageResource(R.drawable.title_button);
		m_topButton.setBackgroundDrawable(null);
		m_topButton.setPadding(0, 0, 0, 0);
		
		RelativeLayout.LayoutParams params_TopButton = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, BUTTON_H);
		// Chaining to the reload button puts the two buttons side by side at the right edge, each
		// 6 dp from its neighbour.
		params_TopButton.addRule(RelativeLayout.LEFT_OF, VIEW_ID_ReloadButton);
		params_TopButton.addRule(RelativeLayout.CENTER_VERTICAL);
		params_TopButton.rightMargin = BUTTON_RIGHT_MARGIN;
		m_titleBar.addView(m_topButton, params_TopButton);
		
		m_titleText = new TextView(m_activity);
		m_titleText.setText(m_activity.getString(R.string.app_name_title_bar));
		m_titleText.setTextColor(Color.LTGRAY);
		
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		params.addRule(RelativeLayout.CENTER_VERTICAL);
		m_titleBar.addView(m_titleText, params);

		m_titleBar.setBackgroundColor(Color.BLACK);		
		// Must match VIEW_ID_TitleBar or the web view's BELOW rule finds no anchor.
		m_titleBar.setId(VIEW_ID_TitleBar);
	
		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, TITLE_BAR_H);
		params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		m_relWebViewLayout.addView(m_titleBar, params2);	
	
		m_greeStatusBar = new StatusBar(m_activity, 2, false);
		
		RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params3.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params3.addRule(RelativeLayout.ALIGN_TOP);
		m_relWebViewLayout.addView(m_greeStatusBar, params3);
		// Added last and raised so the status bar draws over the title bar and the web view.
		m_relWebViewLayout.bringChildToFront(m_greeStatusBar);
		
		m_reloadButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				//reload

				if(MusouSPSActivity.m_isWebViewMode) {
					// Taps are ignored unless the activity is in web view mode.
					m_webview.reload();	
				}
			}
		});
		
		m_topButton.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				if(MusouSPSActivity.m_isWebViewMode) {
					//トップページジャンプ					
					m_activity.jumpTopPage(false);	//trueにするとリロード		
				}
			}
		});
		
		
		return true;
	}
	
	public boolean addWebView() {
		// Attaches only when the layout has no parent; a repeat call returns false instead of
		// adding it again, which ViewGroup would reject with an IllegalStateException.
		if(m_relWebViewLayout.getParent() == null) {
			addView(m_relWebViewLayout);
			bringChildToFront(m_relWebViewLayout);
			
			return true;
		}
		
		return false;
	} 
	
	public boolean removeWebView() {
		// Returns true whether or not the layout was attached.
		removeView(m_relWebViewLayout);
		return true;
	}
	
	public boolean isWebViewParentNull() {
		return (m_relWebViewLayout.getParent() == null);
	}
	
	/**
	 * Takes View.VISIBLE, INVISIBLE or GONE and applies it to the whole web layout; the layout
	 * stays attached, so isWebViewParentNull is unchanged.
	 */
	public void setWebViewVisibility(int flag) {
		m_relWebViewLayout.setVisibility(flag);
	}	
	
	public void showProgressBar(boolean flag) {
		if(flag) {
			m_progressBar.setVisibility(View.VISIBLE);		
		}
		else {
			m_progressBar.setVisibility(View.INVISIBLE);  
		}

	}
}
