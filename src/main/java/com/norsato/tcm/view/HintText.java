/*
 * EditText with a transparent background, light-gray hint color and text size 15. Both
 * constructors apply the same style, so fields inflated from XML and fields created in code look
 * the same.
 */
package com.norsato.tcm.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.EditText;

import com.norsato.tcm.R;

/**
 * Hint Text(提示框，可以设置Hint属性)
 */
public class HintText extends EditText {

    public HintText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHintTextColor(context.getResources().getColor(R.color.gray_light));
        setTextSize(15);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public HintText(Context context) {
        super(context);
        setHintTextColor(context.getResources().getColor(R.color.gray_light));
        setTextSize(15);
        setBackgroundColor(Color.TRANSPARENT);
    }

}
