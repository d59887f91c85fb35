package com.xm4399.ytzg.utils;

/**
 * 数学的工具类
 */
public class MathUtil {
}
