package com.dordavia.simplevideo;

/**
 * 作业录像入口, 与 BasicVideoActivity 同一个录像器
 */
public class BasicVideoV6Activity extends BasicVideoActivity {
}
