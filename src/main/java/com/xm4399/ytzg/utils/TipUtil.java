/*
 * Shows alert dialogs with one or two buttons on the activity that GamingUtil.getCurrentActivity
 * returns. The full overloads build and show an AlertDialog.Builder, then return it. If any
 * exception occurs, they log it and return null instead. The short overloads delegate to the
 * one-button form with the default label and discard the result. showErrorExitConfirmDialog uses
 * the default label with a handler that exits the app.
 */
package com.xm4399.ytzg.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;

public class TipUtil {

	/**
	 * 默认的钮名
	 */
    public static final String OK_LABEL = "好的";

	/**
	 * 显示提示信息
	 * @param title 标题
	 * @param message 消息
	 * @param OKLabel 钮名
	 * @param onClickListener 钮点击事件
	 * @return 提示对话框，出错时为null
	 */
    public static AlertDialog.Builder showDialog(String title, String message,
                                                 String OKLabel,
                                                 DialogInterface.OnClickListener onClickListener) {
		// The variable is declared outside the try so the catch can set it to null, which callers
		// read as failure.
		AlertDialog.Builder dialog;
		try {
			dialog = new AlertDialog.Builder(
					GamingUtil.getCurrentActivity());
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setPositiveButton(OKLabel, onClickListener);
			// show() on the builder creates and displays a dialog; calling show() again on the
			// returned builder would open another one.
			dialog.show();
		} catch (Exception e) {
			// Exceptions are only logged here, not rethrown.
			e.printStackTrace();
			dialog = null;
		}
		return dialog;
	}

	/**
	 * 显示提示信息
	 * @param title 标题
	 * @param message 消息
	 * @param OKLabel 钮名1
	 * @param OKClickListener 钮点击事件1
	 * @param cancelLabel 钮名2
	 * @param cancelClickListener 钮点击事件2
	 * @return 提示对话框，出错时为null
	 */
    public static AlertDialog.Builder showDialog(String title, String message,
                                                 String OKLabel,
                                                 DialogInterface.OnClickListener OKClickListener,
                                                 String cancelLabel,
                                                 DialogInterface.OnClickListener cancelClickListener) {
		AlertDialog.Builder dialog;
		try {
			dialog = new AlertDialog.Builder(
					GamingUtil.getCurrentActivity());
			dialog.setTitle(title);
			dialog.setMessage(message);
			// Cancel goes on the negative button and OK on the positive one, so the platform's
			// button layout decides their order on screen.
			dialog.setNegativeButton(cancelLabel, cancelClickListener);
			dialog.setPositiveButton(OKLabel, OKClickListener);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			dialog = null;
		}
		return dialog;
	}

	/**
	 * 显示提示信息
	 * @param title 标题
	 * @param message 消息
	 * @param OKLabel 钮名1
	 * @param OKClickListener 钮点击事件1
	 * @param cancelLabel 钮名2
	 * @param cancelClickListener 钮点击事件2
	 * @param cancelable 是否可取消
	 * @return 提示对话框，出错时为null
	 */
    public static AlertDialog.Builder showDialog(String title, String message,
                                                 String OKLabel,
                                                 DialogInterface.OnClickListener OKClickListener,
                                                 String cancelLabel,
                                                 DialogInterface.OnClickListener cancelClickListener,
                                                 boolean cancelable) {
		AlertDialog.Builder dialog;
		try {
			dialog = new AlertDialog.Builder(
					GamingUtil.getCurrentActivity());
			dialog.setTitle(title);
			dialog.setMessage(message);
			dialog.setNegativeButton(cancelLabel, cancelClickListener);
			dialog.setPositiveButton(OKLabel, OKClickListener);
			// With cancelable false, the back key cannot dismiss the dialog, so the user must
			// choose a button.
			dialog.setCancelable(cancelable);
			dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
			dialog = null;
		}
		return dialog;
	}

	/**
	 * 显示提示信息
	 * @param title 标题
	 * @param message 消息
	 */
	public static void showDialog(String title, String message) {
        // Uses OK_LABEL as the button text.
        showDialog(title, message, OK_LABEL);
    }

	/**
	 * 显示提示信息
	 * @param title 标题
	 * @param message 消息
	 * @param OKLabel 钮名
	 */
	public static void showDialog(String title, String message, String OKLabel) {
		// A null listener means the button only closes the dialog.
		showDialog(title, message, OKLabel, null);
	}

	/**
	 * 显示提示信息，当点击确定后退出应用
	 * @param title 标题
	 * @param message 消息
	 */
	public static void showErrorExitConfirmDialog(String title, String message) {
		// Only tapping OK exits; because the dialog stays cancelable, closing it with the back key
		// leaves the app running.
		showDialog(title, message, OK_LABEL, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				GamingUtil.exitApp();
			}
		});
	}
}
