/*
 * Plain Button subclass that adds no behavior; its two constructors let it be created from code
 * and inflated from layout XML.
 */
package com.dordavia.skylabpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 悬浮投屏按钮: MainActivity 负责拖动与贴边, 点击停止投屏
 */
public class DraggingButton extends Button {

    public DraggingButton(Context context) {
        super(context);
    }

    public DraggingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
