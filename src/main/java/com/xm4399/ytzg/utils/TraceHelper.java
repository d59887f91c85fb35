/*
 * Appends trace lines to a TextView and keeps all earlier text; each call rewrites the whole text,
 * so calls belong on the UI thread.
 */
package com.xm4399.ytzg.utils;

import android.widget.TextView;

/**
 * 跟踪日志的帮助类，将跟踪日志直接显示在一个文本框上
 */
public class TraceHelper {

    /**
     * 显示日志的文本框
     */
    public TextView textView;

    /**
     * 构造函数
     * @param textView 显示日志的文本框
     */
    public TraceHelper(TextView textView) {
        // The field is public and may be replaced; trace writes to whatever view it holds at that
        // moment.
        this.textView = textView;
    }

    /**
     * 在文本框中添加日志
     * @param info 要添加的日志
     */
    public void trace(String info) {
        // 在已有内容末尾追加一行
        textView.setText(textView.getText() + info + "\n");
    }
}
