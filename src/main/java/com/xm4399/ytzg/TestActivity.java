/*
 * Named by MainActivity.startUp behind a constant false; nothing starts it.
 */
package com.xm4399.ytzg;

import com.xm4399.ytzg.modules.BaseActivity;

public class TestActivity extends BaseActivity {
}
