/*
 * Builds an AlertDialog whose window shows a shared body-and-footer layout sized to a share of the
 * screen width. The constructor comes first, then addContent and the setters or public fields.
 * Next comes prepare, which creates the dialog and reads cancelable and hideKeyboardOnDismiss.
 * Last comes show, which reads gravity and widthRatio and needs the dialog that prepare created.
 */
package app.ui.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.mirorix.R;

/**
 *
 * 对话框生成器
 *
 */
public class CustomDialogBuilder {

	public Context context;
	public AlertDialog.Builder builder;
	public View contentView;
	public DialogViews views;
	public boolean cancelable = true;

	/**
	 * 对宽高设置按比例比例设置
	 */
	public float widthRatio;

	public int gravity;
	public AlertDialog dialog;

	public boolean hideKeyboardOnDismiss = false;
	/**
	 * 对话框构造
	 * 
	 * @param context
	 *            上下文
	 */
	public CustomDialogBuilder(final Context context) {

		this(context, R.style.normal_dialog_dm13390);

	}

	/**
	 * 对话框构造
	 * 
	 * @param context
	 *            上下文
	 * @param themeResId
	 *            主题资源Id
	 */
	public CustomDialogBuilder(final Context context, final int themeResId) {
		this.context = context;
		builder = new AlertDialog.Builder(context, themeResId);
		contentView = LayoutInflater.from(context).inflate(R.layout.common_dialog_view, null);
		views = new DialogViews(contentView);
		this.widthRatio = 0.8F;
		this.gravity = Gravity.CENTER;
	}

	/**
	 * 为对话框添加内容
	 *
	 * @param view
	 *            需要添加的内容
	 * @return 生成器本身
	 */
	public CustomDialogBuilder addContent(final View view, boolean clearPadding) {
		// Clearing first keeps at most one content view in the body; clearPadding strips only the
		// footer's padding and background.
		views.bodyLayout.removeAllViews();
		if (clearPadding) {
			views.footerLayout.setPadding(0, 0, 0, 0);
			views.footerLayout.setBackground(null);
		}
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		views.bodyLayout.addView(view, lp);
		return this;
	}
	/**
	 * 显示对话框
	 *
	 * @return 生成的对话框
	 */
	public AlertDialog show() {
		// The window's content is replaced after show(), since AlertDialog sets up its own layout
		// when first shown.
		dialog.show();
		Window window = dialog.getWindow();
		window.setContentView(contentView);

		WindowManager.LayoutParams wl = window.getAttributes();
		window.setGravity(this.gravity);

		// Only the width is set: 0.8 of a 1080 px screen gives 864, and the height keeps its
		// window attribute.
		wl.width = (int) (context.getResources().getDisplayMetrics().widthPixels * widthRatio);

		window.setAttributes(wl);
		return dialog;
	}

	/**
	 * 设置对话框是否可以点击四周取消
	 *
	 * @param cancelable
	 *            是否可以取消
	 * @return 本生成器
	 */
	public CustomDialogBuilder setCancelable(final boolean cancelable) {
		this.cancelable = cancelable;
		return this;
	}


	/**
	 * 设置宽度比例，widthRatio为0f~1f的浮点数，表示占屏幕全宽的比例
	 *
	 * @param widthRatio
	 *            宽度比例
	 * @return 本生成器
	 */
	public CustomDialogBuilder setWidthRatio(float widthRatio) {
		// Both 0 and 1 are accepted; 0 gives a zero-width window.
		if (widthRatio < 0 || widthRatio > 1) {
			throw new IllegalStateException("宽度必须为0f~1f，表示占屏幕宽度的比例");
		}
		this.widthRatio = widthRatio;
		return this;
	}

	public CustomDialogBuilder prepare() {
		dialog = builder.create();
		dialog.setCancelable(cancelable);
		if (cancelable) {
			dialog.setCanceledOnTouchOutside(true);
		}

		// The listener casts context to Activity, so this option needs an Activity context.
		if (hideKeyboardOnDismiss){
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					((Activity) context).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

							// With no view in the dialog holding focus there is no keyboard of its own to hide.
							View focus = CustomDialogBuilder.this.dialog.getCurrentFocus();
							if (focus != null) {
								imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
							}

						}
					});

				}
			});
		}
		return this;
	}

	public static class DialogViews
	{
		public LinearLayout bodyLayout;
		public LinearLayout footerLayout;

		@SuppressLint("ClickableViewAccessibility")
		public DialogViews(View contentView)
		{
			// Both ids must exist in the inflated layout. findViewById returns null otherwise, and
			// addContent would then fail on it.
			bodyLayout = contentView.findViewById(R.id.bodyLayout);
			footerLayout = contentView.findViewById(R.id.footerLayout);

		}
	}
}
