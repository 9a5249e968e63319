/*
 * Asks the user about an app update in a dialog that is built the first time show is called and
 * then reused. The type given to show selects the behaviour. Type 1 cannot be dismissed with back,
 * and its left button finishes the activity. Type 3 reveals the content title, and its right
 * button installs the APK at apkPath. For other types, the right button starts the update download
 * from downloadurl unless one is already in progress. For types other than 1, the left button or
 * the back key records a reminder for the version and may start a background download.
 */
package com.velnetia.webapp.tips;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.velnetia.webapp.AppContext;
import com.velnetia.webapp.R;
import com.velnetia.webapp.common.UIHelper;
import com.velnetia.webapp.service.AppUpgradeService;
import com.velnetia.webapp.ui.BaseActivity;
import com.velnetia.webapp.util.NetworkUtils;
import com.velnetia.webapp.util.Share;
import com.velnetia.webapp.util.StringUtil;
import com.velnetia.webapp.util.serverResoure;

import java.io.File;
import java.util.Date;

/** 
 * 升级dialog提示
 */
public class QgCheckVersionDialog {
	private Dialog dialog = null;
	private View contentView;
	private TextView title_view, content_title_view, content_view;
	private Button btn_left, btn_right;

	private int type = 0;
	public String downloadurl = "";
	public String version = "";
	/**
	 * Read only by the type 3 install button; an empty or missing path makes that button just
	 * close the dialog.
	 */
	public String apkPath = "";

	private BaseActivity context;

	public QgCheckVersionDialog(BaseActivity context) {
		this.context = context;
	}

	/** 
	 * dp -> px
	 * @param dp
	 */
	private int dp2px(int dp) {
		return dp * AppContext.densityDpi / 160;
	}

	private void init() {

		dialog = new AlertDialog.Builder(new ContextThemeWrapper(context,
				R.style.check_dialog)).create();
		dialog.show();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		contentView = context.getLayoutInflater().inflate(
				R.layout.check_version_dialog, null);
		//---宽、高
		Window win = dialog.getWindow();
		// The width is 90% of the device width; for example, 1080 * 9 / 10 = 972 px.
		win.setLayout((AppContext.devwidth * 9 / 10), ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.getWindow().setContentView(contentView);

		title_view = (TextView) contentView.findViewWithTag("title");
		content_title_view = (TextView) contentView
				.findViewWithTag("content_title");
		// The title is hidden by default; only a six-argument show with type 3 makes it visible.
		content_title_view.setVisibility(View.GONE);
		content_view = (TextView) contentView.findViewWithTag("content");
		View btns_view = contentView.findViewById(R.id.btns_dialog);
		btn_left = (Button) btns_view.findViewWithTag("btn_left");
		btn_right = (Button) btns_view.findViewWithTag("btn_right");

		//返回键监听
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// For type 1 the back key does nothing, and since true is returned for every key,
				// the dialog stays open.
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& QgCheckVersionDialog.this.type != 1) {
					//返回键  类型不是1的时候  更新也不强制跟新
					dialog.dismiss();
					// The shown version is saved together with the current date formatted by
					// StringUtil.
					Share.saveUpdateRemindNumSet(context, version,
							StringUtil.format(new Date()));
					int state = NetworkUtils.getNetWorkType(context);
					// The background download starts only when NetworkUtils reports network type
					// 4.
					if (state == 4) {
						// The URL is made of server URL 2, a slash, AppContext.dev_vn, and a
						// dev_vncode query parameter.
						String downloadUrl = serverResoure.getServerUrl(2) + "/" + AppContext.dev_vn + "?dev_vncode=" + AppContext.dev_vncode;
						AppUpgradeService.actionDownloadApk(context,
								downloadUrl);
					}
				}
				return true;
			}

		});

		btn_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes before branching, so every type dismisses it on a left press.
				close();
				if (QgCheckVersionDialog.this.type == 1) {
					//执行退出操作
					context.finishActivity();
				} else {
					//---取消升级 更新提醒时间
					Share.saveUpdateRemindNumSet(context, version,
							StringUtil.format(new Date()));
					int state = NetworkUtils.getNetWorkType(context);
					if (state == 4) {
						String downloadUrl = serverResoure.getServerUrl(2) + "/" + AppContext.dev_vn + "?dev_vncode=" + AppContext.dev_vncode;
						AppUpgradeService.actionDownloadApk(context,
								downloadUrl);
					}

				}
			}
		});
		btn_right.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// For type 3, the saved file is opened with an ACTION_VIEW intent using the APK
				// MIME type; FLAG_ACTIVITY_NEW_TASK is added to the intent.
				if (QgCheckVersionDialog.this.type == 3) {
					//---安装
					if (!StringUtil.isEmpty(apkPath)) {
						File f = new File(apkPath);
						if (f.exists()) {
							Uri uri = Uri.fromFile(f);
							Intent sintent = new Intent(
									"android.intent.action.VIEW");
							sintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							sintent.setDataAndType(uri,
									"application/vnd.android.package-archive");
							context.startActivity(sintent);
						}
					}
				} else {
					//检测更新
					if (AppUpgradeService.isUpdateApk) {
						UIHelper.ToastMessage(context, "正在后台下载中...");
					} else {
						AppUpgradeService.actionUpdateApk(context, downloadurl);
					}
				}
				// The dialog closes after every branch, including when no APK file was found.
				close();
			}
		});
	}

	/** 
	 *  默认类型 0
	 */
	public void show(String title, String content, String lVersion,
			String leftbtn, String rightbtn) {
		if (dialog == null) {
			init();
		} else {
			if (dialog.isShowing()) {
				close();
			}
		}
		// This overload leaves the content title's visibility as the last show set it.
		type = 0;
		//---设置版本
		this.version = lVersion;
		this.context.closeProgressBar();
		title_view.setText(title);
		content_view.setText(content);
		btn_left.setText(leftbtn);
		btn_right.setText(rightbtn);

		dialog.show();
	}

	/** 
	 *  菜单,带按钮
	 */
	public void show(String title, String content, String lVersion,
			String leftbtn, String rightbtn, int type) {
		if (dialog == null) {
			init();
		} else {
			if (dialog.isShowing()) {
				close();
			}
		}
		this.type = type;
		//---设置版本
		this.version = lVersion;

		this.context.closeProgressBar();
		title_view.setText(title);
		content_view.setText(content);
		btn_left.setText(leftbtn);
		btn_right.setText(rightbtn);
		// Only type 3 shows the content title; any other type hides it again.
		if (type == 3) {
			//---下载完成提示
			content_title_view.setVisibility(View.VISIBLE);
		} else {
			content_title_view.setVisibility(View.GONE);
		}
		dialog.show();
	}

	/**
	 * 关闭
	 */
	public void close() {
		// Unlike the other dialog's close, this dismisses without checking; it still needs show to
		// have run once.
		dialog.dismiss();
	}
}
