/*
 * TextView styled as a link by coloring its text with the app's blue color resource.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.widget.TextView;

import com.norsato.tcm.MyApplication;
import com.norsato.tcm.R;

/**
 * Href Text(超链接样式，蓝色)
 */
public class HrefText extends TextView {

    public HrefText(Context context) {
        super(context);
        setTextColor(MyApplication.getContextColor(R.color.blue));
    }
}
