/*
 * Builds the native header and footer around a web page, choosing the controls by the page's route
 * string and wiring their clicks either to the activity or to JavaScript in its web view.
 * buildHeadAndFooter registers the instance with the activity and then picks a builder by activity
 * type. Main-activity routes configure the top bar and move the footer highlight. Second-activity
 * routes first reset the second-level bar and then show only the controls that route needs. Some
 * routes inflate popup menus into the pop_* and popcontent_* fields, which closePop,
 * selectMiddleItem, updateRightItemText and updateClubMessage later act on. The footer selection
 * lives in two static fields, so it outlives any single instance.
 */
package com.velnetia.webapp.util;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.TextView;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.entity.TitleViewTag;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.ui.MainActivity;
import com.velnetia.webapp.ui.SecondActivity;
import com.velnetia.webapp.widget.WebViewQG;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPageUtil {
	/**
	 * The footer tab currently drawn as selected. It is static, so every instance and every
	 * main-page build shares it. It is null until the first main route runs, which is why each
	 * branch checks it before restoring it.
	 */
	public static View menu_old=null;
	/**
	 * The unselected icon of the tab held in menu_old, written back when another tab takes the
	 * selection. It starts as the home icon and is replaced each time a main route moves the
	 * selection.
	 */
	public static int img_id_reset=R.drawable.menu_home_0;
	
	/**
	 * Kept as a field, not a local, so that updateRightItemText can show or hide this text button
	 * after the header has been built.
	 */
	private View second_right_txt=null;
	
	/**
	 * Each popup is paired with its inflated content view. They are assigned only by the branches
	 * that create a popup, and no other branch clears them, so they keep the popups of the last
	 * route that built any.
	 */
	public PopupWindow pop_l=null;
	public View popcontent_l=null;
	
	/**
	 * The middle pair belongs to the title dropdown. selectMiddleItem restyles rows inside
	 * popcontent_m.
	 */
	public PopupWindow pop_m=null;
	public View popcontent_m=null;
	
	/**
	 * The right pair belongs to the popup of the right-hand button. Whether popcontent_r is null
	 * decides which path updateRightItemText and updateClubMessage take.
	 */
	public PopupWindow pop_r=null;
	public View popcontent_r=null;
	
	/**
	 * Hands this instance to the activity before anything is built, then dispatches on the
	 * activity's runtime class. A BaseActivity that is neither a MainActivity nor a SecondActivity
	 * gets no header at all. The url is used as an exact route key with equals, so it must not be
	 * null.
	 */
	public void buildHeadAndFooter(BaseActivity context,String url){
		context.setPageUtil(this);
		if(context instanceof MainActivity){
			buildMainPage(context,url);
		}else if(context instanceof SecondActivity) {
			buildSecondPage(context,url);
		}
	}
	
	/**
	 * Builds the first-level header and footer. Every branch restores the previously selected
	 * footer tab to its unselected icon and colour, then marks its own tab. Example: moving from
	 * "home/index" to "home/club" sets menu_home back to menu_home_0 in the unselected colour,
	 * draws menu_club with menu_club_1 in the selected colour, and records menu_club_0 for the
	 * next switch.
	 */
	private void buildMainPage(final BaseActivity context, String url){
		context.is_key_back=true;
		
		View top_main=context.findViewById(R.id.top_main);
		View foot_main=context.findViewById(R.id.foot_main);
		
		View home_left=top_main.findViewById(R.id.btn_home_left);
		View top_main_logo=top_main.findViewById(R.id.top_main_logo);//图片logo
		// Logo, title, title button and right button start hidden so that each url branch turns on
		// only what it needs.
		top_main_logo.setVisibility(View.GONE);
		View main_title=top_main.findViewById(R.id.top_main_title);
		main_title.setVisibility(View.GONE);
		// The title text and its arrow button are found by tag inside the title container. A
		// layout without children tagged "text" and "btn" yields null here, and the calls below
		// would then throw.
		TextView tView=(TextView)main_title.findViewWithTag("text");
		Button btn_title=(Button)main_title.findViewWithTag("btn");
		
		
		
		View home_right=top_main.findViewById(R.id.btn_home_right);
		home_right.setVisibility(View.GONE);
		// The first-level header never shows the title's dropdown arrow; only buildSecondPage
		// turns it on.
		btn_title.setVisibility(View.GONE);
		
		Resources res=context.getResources();
		// Routes are matched exactly. An unknown route matches no branch, so logo, title and right
		// button stay hidden, while top_main's own visibility and the footer highlight remain
		// whatever the previous build left.
		if(url.equals("home/index")){
			
			//设置LOGO为图片
			top_main_logo.setVisibility(View.VISIBLE);
			
			Button btn=(Button)home_left.findViewById(R.id.btn_home_left_b);
			btn.setBackgroundResource(R.drawable.index_left);
			// Clears the current web view content before asking the activity to open the "home/me"
			// route as a local page. The route travels as the JSON text {"url":"home/me"}. A null
			// web view only skips the clearing; the page is still opened.
			home_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject object=new JSONObject();
					try {
						WebViewQG myView=context.getmWebView();
						if(myView!=null){
							myView.clearView();
						}
						object.put("url", "home/me");
						context.openLocalPage(object.toString());
					} catch (JSONException e) {}
				}
			});
			home_left.setVisibility(View.VISIBLE);
			// The app name is written into the title text even though main_title stays hidden on
			// this route; the image logo shown above takes the title's place.
			tView.setText(R.string.app_name);
			
			Button btn_r=(Button)home_right.findViewById(R.id.btn_home_right_b);
			btn_r.setBackgroundResource(R.drawable.index_right);
			// Opens the search route in a new activity, where buildSecondPage gives it the search
			// title under "search/list_goods".
			home_right.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject object=new JSONObject();
					try {
						object.put("url", "search/list_goods");
						context.openNewActivity(object.toString());
					} catch (JSONException e) {}
				}
			});
			btn_r.setVisibility(View.VISIBLE);
			home_right.setVisibility(View.VISIBLE);
			
			top_main.setVisibility(View.VISIBLE);
			
			// The old tab is reset with img_id_reset before menu_old is overwritten. Reversing
			// these steps would leave the previous tab drawn as selected.
			if(menu_old!=null){
				menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(img_id_reset);
				TextView menu_text=(TextView)menu_old.findViewWithTag("text");
				menu_text.setTextColor(res.getColor(R.color.menu_text_unselect));
			}
			menu_old=foot_main.findViewById(R.id.menu_home);
			// In this branch img_id_reset is recorded before the highlight and in the others after
			// it. Either order gives the same state, because nothing in between reads the field.
			img_id_reset=R.drawable.menu_home_0;
			menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(R.drawable.menu_home_1);
			TextView menu_text=(TextView)menu_old.findViewWithTag("text");
			menu_text.setTextColor(res.getColor(R.color.menu_text_select));
			
		}else if(url.equals("home/club")){
			// Plain-title route: both side buttons are hidden and only the text title is shown.
			// The same layout is used for qgacts and cart below.
			home_left.setVisibility(View.GONE);
			home_right.setVisibility(View.GONE);
			
			tView.setText(R.string.head_title_club);
			main_title.setVisibility(View.VISIBLE);
			top_main.setVisibility(View.VISIBLE);
			
			if(menu_old!=null){
				menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(img_id_reset);
				TextView menu_text=(TextView)menu_old.findViewWithTag("text");
				menu_text.setTextColor(res.getColor(R.color.menu_text_unselect));
			}
			menu_old=foot_main.findViewById(R.id.menu_club);
			menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(R.drawable.menu_club_1);
			TextView menu_text=(TextView)menu_old.findViewWithTag("text");
			menu_text.setTextColor(res.getColor(R.color.menu_text_select));
			img_id_reset=R.drawable.menu_club_0;
			
		}else if(url.equals("home/qgacts")){
			home_left.setVisibility(View.GONE);
			home_right.setVisibility(View.GONE);
			
			tView.setText(R.string.head_title_qgacts);
			main_title.setVisibility(View.VISIBLE);
			top_main.setVisibility(View.VISIBLE);
			
			if(menu_old!=null){
				menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(img_id_reset);
				TextView menu_text=(TextView)menu_old.findViewWithTag("text");
				menu_text.setTextColor(res.getColor(R.color.menu_text_unselect));
			}
			menu_old=foot_main.findViewById(R.id.menu_qgacts);
			menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(R.drawable.menu_qgacts_1);
			TextView menu_text=(TextView)menu_old.findViewWithTag("text");
			menu_text.setTextColor(res.getColor(R.color.menu_text_select));
			img_id_reset=R.drawable.menu_qgacts_0;
			
		}else if(url.equals("home/like")){
			home_left.setVisibility(View.GONE);
			// Final so the click listener below can swap its background. It is the same button
			// that the "home/index" branch gives a different image.
			final Button btn_right=(Button)home_right.findViewById(R.id.btn_home_right_b);
			btn_right.setBackgroundResource(R.drawable.icon2_small);
			btn_right.setVisibility(View.VISIBLE);
			home_right.setOnClickListener(new OnClickListener() {
				// Per-listener toggle state. A fresh listener is created on every build of this
				// route, so the icon state restarts at the small image each time.
				private int sign=0;
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						// Example: the first click sets sign to 1 and shows icon2_big, and the
						// second click returns to 0 and icon2_small. Nothing happens at all while
						// the activity has no web view.
						if(sign==0){
							sign=1;
							btn_right.setBackgroundResource(R.drawable.icon2_big);
						}else{
							sign=0;
							btn_right.setBackgroundResource(R.drawable.icon2_small);
						}
						// The same script call is sent on every click whatever the sign, so the
						// page itself has to track which view mode it is in.
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			home_right.setVisibility(View.VISIBLE);
			
			tView.setText(R.string.head_title_like);
			main_title.setVisibility(View.VISIBLE);
			top_main.setVisibility(View.VISIBLE);
			
			if(menu_old!=null){
				menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(img_id_reset);
				TextView menu_text=(TextView)menu_old.findViewWithTag("text");
				menu_text.setTextColor(res.getColor(R.color.menu_text_unselect));
			}
			menu_old=foot_main.findViewById(R.id.menu_like);
			menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(R.drawable.menu_like_1);
			TextView menu_text=(TextView)menu_old.findViewWithTag("text");
			menu_text.setTextColor(res.getColor(R.color.menu_text_select));
			img_id_reset=R.drawable.menu_like_0;
			
		}else if(url.equals("home/cart")){
			home_left.setVisibility(View.GONE);
			home_right.setVisibility(View.GONE);
			
			tView.setText(R.string.head_title_cart);
			main_title.setVisibility(View.VISIBLE);
			top_main.setVisibility(View.VISIBLE);
			
			if(menu_old!=null){
				menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(img_id_reset);
				TextView menu_text=(TextView)menu_old.findViewWithTag("text");
				menu_text.setTextColor(res.getColor(R.color.menu_text_unselect));
			}
			menu_old=foot_main.findViewById(R.id.menu_cart);
			menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(R.drawable.menu_cart_1);
			TextView menu_text=(TextView)menu_old.findViewWithTag("text");
			menu_text.setTextColor(res.getColor(R.color.menu_text_select));
			img_id_reset=R.drawable.menu_cart_0;
			
		}else if(url.equals("home/me")){
			
			// The "home/me" route hides the whole top bar but still moves the footer highlight to
			// the me tab.
			top_main.setVisibility(View.GONE);
			
			if(menu_old!=null){
				menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(img_id_reset);
				TextView menu_text=(TextView)menu_old.findViewWithTag("text");
				menu_text.setTextColor(res.getColor(R.color.menu_text_unselect));
			}
			menu_old=foot_main.findViewById(R.id.menu_me);
			menu_old.findViewWithTag("btn_l").findViewWithTag("btn").setBackgroundResource(R.drawable.menu_me_1);
			TextView menu_text=(TextView)menu_old.findViewWithTag("text");
			menu_text.setTextColor(res.getColor(R.color.menu_text_select));
			img_id_reset=R.drawable.menu_me_0;
			
		}
	}
	
	
	/**
	 * Second-level header. Every optional control is first hidden, the title click listener
	 * removed and the title, the back button's text and its handler restored, so nothing from the
	 * previously built page carries over. Each branch then shows only its own controls. An unknown
	 * url falls to the last branch, which shows the back button with an empty title.
	 */
	private void buildSecondPage(final BaseActivity context, String url){
		View top_second=context.findViewById(R.id.top_second);
		
		View second_left=top_second.findViewById(R.id.btn_second_left);
		final View second_title=top_second.findViewById(R.id.top_second_title);
		final View top_plate_title=top_second.findViewById(R.id.top_plate_title);
		TextView tView=(TextView)second_title.findViewWithTag("text");
		final View second_right1=top_second.findViewById(R.id.btn_second_right1);
		final View second_right2=top_second.findViewById(R.id.btn_second_right2);
		View second_right3=top_second.findViewById(R.id.btn_second_right3);
		// Stored in the field rather than a local so that updateRightItemText can reach it after
		// this method returns.
		second_right_txt=top_second.findViewById(R.id.btn_second_right_txt);
		final View btn_floorer=top_second.findViewById(R.id.btn_second_floorer);//只有楼主模式
		View btn_plate_thread=top_second.findViewById(R.id.btn_plate_thread);//去发帖
		final View btn_plate_msg=top_second.findViewById(R.id.btn_plate_msg);
		
		// Looked up on the whole activity, not inside top_second. It is shown only by the two
		// coupon routes further down.
		View head_coupon=context.findViewById(R.id.head_coupon);//优惠码兑换
		
		head_coupon.setVisibility(View.GONE);
		
		second_right1.setVisibility(View.GONE);
		second_right2.setVisibility(View.GONE);
		second_right3.setVisibility(View.GONE);
		second_right_txt.setVisibility(View.GONE);
		btn_floorer.setVisibility(View.GONE);
		btn_plate_thread.setVisibility(View.GONE);
		btn_plate_msg.setVisibility(View.GONE);
		
		// Removes any title listener left by an earlier dropdown route, so a plain title does not
		// keep opening an old popup.
		second_title.setOnClickListener(null);
		top_plate_title.setVisibility(View.GONE);
		// club/plate hides these two and club/add_thread replaces the layout's back handler.
		second_title.setVisibility(View.VISIBLE);
		second_left.findViewWithTag("txt").setVisibility(View.VISIBLE);
		// The default back handler delegates to the activity's toKeyBackFunc. The
		// "club/add_thread" route overwrites it with a script call.
		second_left.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				context.toKeyBackFunc(v);
			}
		});
		
		// The two routes share one header: an empty title and a view-mode toggle on the first
		// right button.
		if(url.equals("home/subject")||url.equals("subscribe/advise")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText("");
			
			second_right1.findViewWithTag("btn").setBackgroundResource(R.drawable.icon_big);
			second_right1.setOnClickListener(new OnClickListener() {
				// Starts at 0 with icon_big showing. The first click switches to icon_list, and
				// every click tells the page syncPageContent(1).
				private int sign=0;
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						if(sign==0){
							sign=1;
							second_right1.findViewWithTag("btn").setBackgroundResource(R.drawable.icon_list);
						}else{
							sign=0;
							second_right1.findViewWithTag("btn").setBackgroundResource(R.drawable.icon_big);
						}
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right1.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("home/activity")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText("");
			second_right1.setVisibility(View.GONE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/index")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText("");
			
			// In this route the second right button only carries an image; its click opens the
			// pop_r menu set up below.
			final View btn_right=second_right2.findViewWithTag("btn");
			btn_right.setBackgroundResource(R.drawable.detail_right);
			
			second_right2.setVisibility(View.VISIBLE);
			
			second_right3.setVisibility(View.VISIBLE);
			// The cart button asks the page to handle syncPageContent(300) instead of opening a
			// route natively.
			second_right3.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(300)");
					}
				}
			});
			// The cart badge is capped at two digits: 150 shows "99" and 5 shows "5". A count of 0
			// or less leaves the badge view untouched, so its text and visibility stay as the
			// layout or an earlier build left them.
			int carts=AppContext.carts;
			if(carts>0){
				TextView cartNumView=(TextView)second_right3.findViewWithTag("txt");
				if(carts>99){
					cartNumView.setText("99");
				}else{
					cartNumView.setText(carts+"");
				}
				cartNumView.setVisibility(View.VISIBLE);
			}
			
			top_second.setVisibility(View.VISIBLE);
			
			// A fresh popwindow2 menu replaces any earlier right-hand popup. Its pop2_* rows are
			// what updateRightItemText edits.
			popcontent_r=context.getLayoutInflater().inflate(R.layout.popwindow2, null);
			pop_r=new PopupWindow(popcontent_r,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_r.setFocusable(true);
			// The popup is focusable and has a non-null background. On Android this lets it close
			// on an outside touch or the back key.
			pop_r.setBackgroundDrawable(new BitmapDrawable());
			
			//弹出框菜单点击事件
			second_right2.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_r.isShowing()){  
						pop_r.dismiss();
                    }else{  
                    	pop_r.showAsDropDown(second_right2);
                    }
				}
			});
			
		}else if(url.equals("shopping/buy")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_buy);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/cart")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_cart);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("search/list_goods")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_search);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/address")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_address);
			
			// The shared text button is reused by many routes; each route sets its own label and
			// listener, because the reset at the top only hides it.
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_sure);
			
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			
			second_right_txt.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/myfavorite")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_favorite);
			
			// Made visible explicitly because the "home/index" branch of buildMainPage does the
			// same for its own button, and this route depends on the inner button being shown.
			final Button btn_right=(Button)second_right1.findViewWithTag("btn");
			btn_right.setBackgroundResource(R.drawable.icon_small);
			btn_right.setVisibility(View.VISIBLE);
			second_right1.setOnClickListener(new OnClickListener() {
				// Starts at 1 with icon_small showing. The first click therefore moves to sign 0
				// and icon_big, the opposite start value from the toggle in the "home/subject"
				// route.
				private int sign=1;
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						if(sign==0){
							sign=1;
							btn_right.setBackgroundResource(R.drawable.icon_small);
						}else{
							sign=0;
							btn_right.setBackgroundResource(R.drawable.icon_big);
						}
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right1.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/sign")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_sign);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_prize);
			
			second_right_txt.setVisibility(View.VISIBLE);
			// Both the sign and the lottery routes open the coin mall, and the coin mall's button
			// opens the lottery. A user can cycle between these pages through the header alone.
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject object=new JSONObject();
					try {
						object.put("url", "gmall/list_coin");
						context.openLocalPage(object.toString());
					} catch (JSONException e) {}
				}
			});
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/lottery")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_lottery);
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_prize);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject object=new JSONObject();
					try {
						object.put("url", "gmall/list_coin");
						context.openLocalPage(object.toString());
					} catch (JSONException e) {}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("gmall/list_coin")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_gmall);
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_makecoins);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject object=new JSONObject();
					try {
						object.put("url", "user/lottery");
						context.openLocalPage(object.toString());
					} catch (JSONException e) {}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/my_follow")){//我关注的
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_myfollow);
			
			// Each dropdown route inflates a new popwindow1 and colours only its own row, so the
			// menu always marks the page being viewed. Example: on this route, pop1_myfollow gets
			// the selected background and text colour.
			popcontent_m=context.getLayoutInflater().inflate(R.layout.popwindow1, null);
			View selectView=popcontent_m.findViewById(R.id.pop1_myfollow);
			Resources res=context.getResources();
			selectView.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
			TextView textView=(TextView)selectView.findViewWithTag("text");
			textView.setTextColor(res.getColor(R.color.pop_item_sel_text));
			
			pop_m=new PopupWindow(popcontent_m,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_m.setFocusable(true);
			pop_m.setBackgroundDrawable(new BitmapDrawable());
			final Button btn_title=(Button)second_title.findViewWithTag("btn");
			
			//记录状态
			second_title.setTag("0");
			
			// Opening the menu flips the arrow to second_up. The dismiss listener below flips it
			// back, so the arrow resets however the popup closes, whether by this click, an
			// outside touch, or closePop.
			second_title.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_m.isShowing()){  
						pop_m.dismiss();
                    }else{  
                    	btn_title.setBackgroundResource(R.drawable.second_up);
                    	pop_m.showAsDropDown(second_title);
                    }
				}
			});
			
			pop_m.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					btn_title.setBackgroundResource(R.drawable.second_down);
				}
			});
			
			btn_title.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/my_fans")){//粉丝
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_myfans);
			
			// Same dropdown pattern as "user/my_follow", with the fans row highlighted.
			popcontent_m=context.getLayoutInflater().inflate(R.layout.popwindow1, null);
			View selectView=popcontent_m.findViewById(R.id.pop1_myfans);
			Resources res=context.getResources();
			selectView.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
			TextView textView=(TextView)selectView.findViewWithTag("text");
			textView.setTextColor(res.getColor(R.color.pop_item_sel_text));
			
			pop_m=new PopupWindow(popcontent_m,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_m.setFocusable(true);
			pop_m.setBackgroundDrawable(new BitmapDrawable());
			final Button btn_title=(Button)second_title.findViewWithTag("btn");
			
			//记录状态
			second_title.setTag("0");
			
			second_title.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_m.isShowing()){  
						pop_m.dismiss();
                    }else{  
                    	btn_title.setBackgroundResource(R.drawable.second_up);
                    	pop_m.showAsDropDown(second_title);
                    }
				}
			});
			
			pop_m.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					btn_title.setBackgroundResource(R.drawable.second_down);
				}
			});
			
			btn_title.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/my_thread")){//我的帖子
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_mythread);
			
			// Same dropdown pattern, with the threads row highlighted.
			popcontent_m=context.getLayoutInflater().inflate(R.layout.popwindow1, null);
			View selectView=popcontent_m.findViewById(R.id.pop1_mythread);
			Resources res=context.getResources();
			selectView.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
			TextView textView=(TextView)selectView.findViewWithTag("text");
			textView.setTextColor(res.getColor(R.color.pop_item_sel_text));
			
			pop_m=new PopupWindow(popcontent_m,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_m.setFocusable(true);
			pop_m.setBackgroundDrawable(new BitmapDrawable());
			final Button btn_title=(Button)second_title.findViewWithTag("btn");
			
			//记录状态
			second_title.setTag("0");
			
			second_title.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_m.isShowing()){  
						pop_m.dismiss();
                    }else{  
                    	btn_title.setBackgroundResource(R.drawable.second_up);
                    	pop_m.showAsDropDown(second_title);
                    }
				}
			});
			
			pop_m.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					btn_title.setBackgroundResource(R.drawable.second_down);
				}
			});
			
			btn_title.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/my_postme")){//@me
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_mypostme);
			
			// Same dropdown pattern, with the pop1_mypostme row highlighted.
			popcontent_m=context.getLayoutInflater().inflate(R.layout.popwindow1, null);
			View selectView=popcontent_m.findViewById(R.id.pop1_mypostme);
			Resources res=context.getResources();
			selectView.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
			TextView textView=(TextView)selectView.findViewWithTag("text");
			textView.setTextColor(res.getColor(R.color.pop_item_sel_text));
			
			pop_m=new PopupWindow(popcontent_m,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_m.setFocusable(true);
			pop_m.setBackgroundDrawable(new BitmapDrawable());
			final Button btn_title=(Button)second_title.findViewWithTag("btn");
			
			//记录状态
			second_title.setTag("0");
			
			second_title.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_m.isShowing()){  
						pop_m.dismiss();
                    }else{  
                    	btn_title.setBackgroundResource(R.drawable.second_up);
                    	pop_m.showAsDropDown(second_title);
                    }
				}
			});
			
			pop_m.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					btn_title.setBackgroundResource(R.drawable.second_down);
				}
			});
			
			btn_title.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/my_letter")){//我的私信
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_myletter);
			
			// Same dropdown pattern, with the letters row highlighted.
			popcontent_m=context.getLayoutInflater().inflate(R.layout.popwindow1, null);
			View selectView=popcontent_m.findViewById(R.id.pop1_myletter);
			Resources res=context.getResources();
			selectView.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
			TextView textView=(TextView)selectView.findViewWithTag("text");
			textView.setTextColor(res.getColor(R.color.pop_item_sel_text));
			
			pop_m=new PopupWindow(popcontent_m,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_m.setFocusable(true);
			pop_m.setBackgroundDrawable(new BitmapDrawable());
			final Button btn_title=(Button)second_title.findViewWithTag("btn");
			
			//记录状态
			second_title.setTag("0");
			
			second_title.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_m.isShowing()){  
						pop_m.dismiss();
                    }else{  
                    	btn_title.setBackgroundResource(R.drawable.second_up);
                    	pop_m.showAsDropDown(second_title);
                    }
				}
			});
			
			pop_m.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					btn_title.setBackgroundResource(R.drawable.second_down);
				}
			});
			
			btn_title.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/my_letter_mm")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText("");
			top_second.setVisibility(View.VISIBLE);
			// footer_input is found on the activity and is not among the views reset at the start
			// of this method.
			View footer_input=context.findViewById(R.id.footer_input);
			footer_input.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/letter")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_letter);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_fabiao);
			
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			
			second_right_txt.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("club/plate")){
			// The board route replaces the text title with top_plate_title and shows only the back
			// arrow, without its text.
			second_title.setVisibility(View.GONE);
			View txt=second_left.findViewWithTag("txt");
			txt.setVisibility(View.GONE);
			second_left.setVisibility(View.VISIBLE);
			
			Resources res=context.getResources();
			
			// The post button hands the action to the page script through syncPageContent(1).
			btn_plate_thread.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			
			//弹出消息列表
			popcontent_r=context.getLayoutInflater().inflate(R.layout.popwindow3, null);
			pop_r=new PopupWindow(popcontent_r,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_r.setFocusable(true);
			pop_r.setBackgroundDrawable(new BitmapDrawable());
			
			btn_plate_msg.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_r.isShowing()){  
						pop_r.dismiss();
                    }else{  
                    	pop_r.showAsDropDown(btn_plate_msg);
                    }
				}
			});
			
			// The popwindow5 menu becomes pop_m. It is the only layout here that selectMiddleItem
			// restyles past its early return.
			popcontent_m=context.getLayoutInflater().inflate(R.layout.popwindow5, null);
			//给选择项设置底色
			View selectView=popcontent_m.findViewById(R.id.pop5_ptime);
			selectView.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
			TextView textView=(TextView)selectView.findViewWithTag("text");
			textView.setTextColor(res.getColor(R.color.pop_item_sel_text));
			
			pop_m=new PopupWindow(popcontent_m,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_m.setFocusable(true);
			pop_m.setBackgroundDrawable(new BitmapDrawable());
			
			final Button btn_title=(Button)top_plate_title.findViewWithTag("btn");
			String filterName=String.valueOf(res.getText(R.string.filter_club_all));
			String titleName=String.valueOf(res.getText(R.string.head_title_club));
			// Attaches a TitleViewTag built from the "all" filter label and the club title to the
			// board title view.
			top_plate_title.setTag(new TitleViewTag(filterName,titleName));
			
			top_plate_title.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_m.isShowing()){  
						pop_m.dismiss();
                    }else{  
                    	btn_title.setBackgroundResource(R.drawable.second_up);
                    	pop_m.showAsDropDown(top_plate_title);
                    }
				}
			});
			
			pop_m.setOnDismissListener(new OnDismissListener() {
				public void onDismiss() {
					btn_title.setBackgroundResource(R.drawable.second_down);
				}
			});
			
			btn_plate_thread.setVisibility(View.VISIBLE);
			btn_plate_msg.setVisibility(View.VISIBLE);
			//菜单可见
			top_plate_title.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
		
		}else if(url.equals("club/tdetail")){
			
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_tdetail);
			
			View btn_right=second_right1.findViewWithTag("btn");
			btn_right.setBackgroundResource(R.drawable.share_thread);
			second_right1.setVisibility(View.VISIBLE);
			
			// popwindow4 becomes pop_r and opens from the share button. Because popcontent_r is
			// non-null afterwards, updateRightItemText takes its popup path on this route.
			popcontent_r=context.getLayoutInflater().inflate(R.layout.popwindow4, null);
			pop_r=new PopupWindow(popcontent_r,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			pop_r.setFocusable(true);
			pop_r.setBackgroundDrawable(new BitmapDrawable());
			
			second_right1.setOnClickListener(new OnClickListener() {
				public void onClick(View view) {
					if(pop_r.isShowing()){  
						pop_r.dismiss();
                    }else{  
                    	pop_r.showAsDropDown(second_right1);
                    }
				}
			});
			
			// Stored as an Integer, but the click handler compares its toString() form, so 0 and
			// "0" both count as off.
			btn_floorer.setTag(0);//楼层排序默认
			//只有楼主
			btn_floorer.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						
						String sign="0";
						Object tag=btn_floorer.getTag();
						if(tag!=null){
							sign=tag.toString();
						}
						
						Button btn=(Button)btn_floorer.findViewWithTag("btn");
						Resources res=context.getResources();
						
						// Trace: the tag starts at 0, so the first click takes the else branch,
						// shows the floorer_1 style, sends syncPageContent(1) and stores 1. The
						// next click reads "1", restores floorer_0, sends syncPageContent(0) and
						// stores 0.
						if(sign.equals("1")){//当前只看楼主
							btn.setBackgroundResource(R.drawable.floorer_0);
							btn.setTextColor(res.getColor(R.color.second_floor_0));
							myView.loadUrl("javascript:syncPageContent(0)");
							
							btn_floorer.setTag(0);
						}else{//当前不只看楼主
							btn.setBackgroundResource(R.drawable.floorer_1);
							btn.setTextColor(res.getColor(R.color.second_floor_1));
							myView.loadUrl("javascript:syncPageContent(1)");
							
							btn_floorer.setTag(1);
						}
					}
				}
			});
			btn_floorer.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("club/floor")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText("");
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("club/add_thread")){
			
			// On the thread editor, back is handed to the page's backMyPage() instead of
			// toKeyBackFunc. If the activity has no web view, the back button does nothing.
			second_left.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:backMyPage()");
					}
				}
			});
			
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_thread);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_fabiao);
			
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			
			second_right_txt.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/myorder_status")){//我的订单（按订单状态）
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_orderstatus);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/myorder")){//我的订单(二级页面)
			second_left.setVisibility(View.VISIBLE);
			tView.setText("");
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/myorderdetail")){//订单明细
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_myorderdetail);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("shopping/order_comment")){//订单评论
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_ordercomment);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_fabiao);
			
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			
			// The submit listener is attached but the button starts hidden. updateRightItemText
			// can show it through the "btn_second_right_txt" id, but only on its branch where
			// popcontent_r is null.
			second_right_txt.setVisibility(View.GONE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/coupon")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_coupon);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_mycoupon);
			
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/my_coupon")||url.equals("user/my_coupon_old")){
			second_left.setVisibility(View.VISIBLE);
			// head_coupon is visible only on the two coupon routes; every other second-level build
			// hides it at the top.
			head_coupon.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_mycoupon);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_coupon);
			
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			
			Button left=(Button)context.findViewById(R.id.btn_mycoupon_left);
			Button right=(Button)context.findViewById(R.id.btn_mycoupon_right);
			Resources res=context.getResources();
			// The two routes share one header and differ only in which half of the coupon switch
			// is styled as checked: the left half for "user/my_coupon", the right half for
			// "user/my_coupon_old".
			if(url.equals("user/my_coupon")){
				left.setTextColor(res.getColor(R.color.coupon_check));
				right.setTextColor(res.getColor(R.color.coupon_uncheck));
				left.setBackgroundResource(R.drawable.coupon_left_1);
				right.setBackgroundResource(R.drawable.coupon_right_1);
			}else{
				left.setTextColor(res.getColor(R.color.coupon_uncheck));
				right.setTextColor(res.getColor(R.color.coupon_check));
				left.setBackgroundResource(R.drawable.coupon_left_2);
				right.setBackgroundResource(R.drawable.coupon_right_2);
			}
			
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/login")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_login);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_login);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/register")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_register);
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_register);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/message")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_message);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/setting")) {
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_setting);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/nick")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_nick);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_save);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/introduce")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_introduce);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_save);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/password")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_password);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_sure);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/coinstormb")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_coinstormb);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_coinstormb_intro);
			// This button opens the intro route in a new activity rather than as a local page.
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					JSONObject object=new JSONObject();
					try {
						object.put("url", "user/coinstormb_intro");
						context.openNewActivity(object.toString());
					} catch (JSONException e) {}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("user/coinstormb_intro")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_coinstormb_i);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("home/about")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_about);
			
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("gmall/index")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_gdetail);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("gmall/buy")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_gbuy);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("gmall/myorder")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_gorder);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("orderexc/apply")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_exc_apply);
			
			Button btn=(Button)second_right_txt.findViewWithTag("btn");
			btn.setText(R.string.btn_sure);
			second_right_txt.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					WebViewQG myView=context.getmWebView();
					if(myView!=null){
						myView.loadUrl("javascript:syncPageContent(1)");
					}
				}
			});
			second_right_txt.setVisibility(View.VISIBLE);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("orderexc/records")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_exc_records);
			top_second.setVisibility(View.VISIBLE);
			
		}else if(url.equals("orderexc/detail")){
			second_left.setVisibility(View.VISIBLE);
			tView.setText(R.string.head_title_exc_detail);
			top_second.setVisibility(View.VISIBLE);
			
		}else{
			// Any route not listed above still gets a visible bar with the back button and an
			// empty title. The right-hand controls stay hidden from the reset.
			second_left.setVisibility(View.VISIBLE);
			tView.setText("");
			top_second.setVisibility(View.VISIBLE);
		}
	}
	

	public void closePop(){
		// Each popup is checked for null first, because a popup exists only after a route has
		// created it. Only the popups that are currently showing are dismissed; dismissing pop_m
		// also runs its listener, which resets the title arrow.
		if(pop_r!=null&&pop_r.isShowing()){
			pop_r.dismiss();
		}
		if(pop_m!=null&&pop_m.isShowing()){
			pop_m.dismiss();
		}
		if(pop_l!=null&&pop_l.isShowing()){
			pop_l.dismiss();
		}
	}
	
	/**二级菜单页面标题弹出菜单点击后的状态处理**/
	public void selectMiddleItem(BaseActivity context,int itemno){
		// Nothing happens until some route has created popcontent_m.
		if(popcontent_m!=null){
			View ctime=popcontent_m.findViewById(R.id.pop5_ctime);
			if(ctime==null){//设置未知页面不能使用排序
				return;
			}
			View ptime=popcontent_m.findViewById(R.id.pop5_ptime);
			View pop_all=popcontent_m.findViewById(R.id.pop5_all);
			View pop_best=popcontent_m.findViewById(R.id.pop5_best);
			View pop_hot=popcontent_m.findViewById(R.id.pop5_hot);
			View pop_advise=popcontent_m.findViewById(R.id.pop5_advise);
			
			TextView cTextView=(TextView)ctime.findViewWithTag("text");
			TextView pTextView=(TextView)ptime.findViewWithTag("text");
			View allSelView=pop_all.findViewWithTag("sel");
			View bestSelView=pop_best.findViewWithTag("sel");
			View hotSelView=pop_hot.findViewWithTag("sel");
			View adviseSelView=pop_advise.findViewWithTag("sel");
			
			Resources res=context.getResources();
			
			// Cases 501 and 502 swap the selected colours between the two sort rows. Cases 503 to
			// 506 show exactly one "sel" marker among all, best, hot and advise. Example: 504
			// hides the all, hot and advise markers and shows best. Any other itemno changes
			// nothing.
			switch (itemno) {
				case 501://发表时间排序
					ctime.setBackgroundColor(res.getColor(R.color.pop_item_bg));
					cTextView.setTextColor(res.getColor(R.color.pop_item_text));
					ptime.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
					pTextView.setTextColor(res.getColor(R.color.pop_item_sel_text));
					break;
				case 502://回复时间排序
					ptime.setBackgroundColor(res.getColor(R.color.pop_item_bg));
					pTextView.setTextColor(res.getColor(R.color.pop_item_text));
					ctime.setBackgroundColor(res.getColor(R.color.pop_item_sel_bg));
					cTextView.setTextColor(res.getColor(R.color.pop_item_sel_text));
					break;
				case 503:
					bestSelView.setVisibility(View.GONE);
					hotSelView.setVisibility(View.GONE);
					adviseSelView.setVisibility(View.GONE);
					allSelView.setVisibility(View.VISIBLE);
					break;
				case 504:
					allSelView.setVisibility(View.GONE);
					hotSelView.setVisibility(View.GONE);
					adviseSelView.setVisibility(View.GONE);
					bestSelView.setVisibility(View.VISIBLE);
					break;
				case 505:
					allSelView.setVisibility(View.GONE);
					bestSelView.setVisibility(View.GONE);
					adviseSelView.setVisibility(View.GONE);
					hotSelView.setVisibility(View.VISIBLE);
					break;
					
				case 506://咨询
					bestSelView.setVisibility(View.GONE);
					hotSelView.setVisibility(View.GONE);
					allSelView.setVisibility(View.GONE);
					adviseSelView.setVisibility(View.VISIBLE);
					break;
			}
		}
	}
	
	
	/**修改右侧直接显示的文字内容**/
	public void updateRightItemText(String id,String text,int sign){
		// The path depends on whether a right-hand popup was ever built. With one, the id names a
		// popup row; without one, only "btn_second_right_txt" is recognised. An unrecognised id is
		// ignored in both cases.
		if(popcontent_r!=null){
			//处理右侧弹出菜单内容
			if(id.equals("pop2_collect")){//收藏按钮
				View popview=popcontent_r.findViewById(R.id.pop2_collect);
				// This lookup is null-checked, so if pop_r came from a different layout with no
				// pop2_collect row, the collect update does nothing.
				if(popview!=null){
					TextView textview=(TextView)popview.findViewWithTag("dpname");
					if(textview!=null){
						// Only 0 selects the plain collect label; any other sign shows the cancel
						// label.
						if(sign==0){//当前显示收藏
							textview.setText(R.string.menus_g_collect);
						}else{//当前显示取消收藏
							textview.setText(R.string.menus_g_collect_c);
						}
					}
				}
				
			}else if(id.equals("pop2_call")){//电话按钮
				// The call and QQ rows can only be revealed here, never hidden again by this
				// method.
				popcontent_r.findViewById(R.id.pop2_call).setVisibility(View.VISIBLE);
				
			}else if(id.equals("pop2_qq")){//qq客服
				popcontent_r.findViewById(R.id.pop2_qq).setVisibility(View.VISIBLE);
			}
			
		}else{
			if(id.equals("btn_second_right_txt")){
				if(second_right_txt!=null){
					// Here sign 1 shows the text button and every other value hides it. It acts on
					// whatever button the last buildSecondPage call stored.
					if(sign==1){
						second_right_txt.setVisibility(View.VISIBLE);
					}else{
						second_right_txt.setVisibility(View.GONE);
					}
				}
			}
		}
	}
	
	
	/**更新这个我的信息数量，主要包括:有多少粉丝、评论和私信**/
	public void updateClubMessage(int fans,int comments,int letters){
		// Acts only when a right-hand popup exists. Each pop3 row that is found gets its "msg"
		// badge set from its own count.
		if(popcontent_r!=null){
			View popfans=popcontent_r.findViewById(R.id.pop3_myfans);
			if(popfans!=null){
				// Only the sign of each count matters: for example, fans=3, comments=0, letters=-1
				// shows the fans badge and hides the other two. The numbers themselves are never
				// displayed.
				if(fans>0){
					popfans.findViewWithTag("msg").setVisibility(View.VISIBLE);
				}else{
					popfans.findViewWithTag("msg").setVisibility(View.GONE);
				}
			}
			View popcomments=popcontent_r.findViewById(R.id.pop3_mypostme);
			if(popcomments!=null){
				if(comments>0){
					popcomments.findViewWithTag("msg").setVisibility(View.VISIBLE);
				}else{
					popcomments.findViewWithTag("msg").setVisibility(View.GONE);
				}
			}
			View popletters=popcontent_r.findViewById(R.id.pop3_myletter);
			if(popletters!=null){
				if(letters>0){
					popletters.findViewWithTag("msg").setVisibility(View.VISIBLE);
				}else{
					popletters.findViewWithTag("msg").setVisibility(View.GONE);
				}
			}
		}
	}
	
	
}
