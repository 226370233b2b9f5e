/*
 * Shows one formula piece: a prefix text followed by a numerator stacked over a divider over a
 * denominator, all inflated from a layout resource into this view. initView looks up the child
 * views once, and the setters then change text, colour and size on them. The numerator-denominator
 * block is hidden whenever there is no complete fraction, which leaves only the prefix visible.
 */
package io.github.dallenix.tfarith.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.github.dallenix.tfarith.R;
import io.github.dallenix.tfarith.entity.Fraction;

/**
 * 可以显示分数的控件
 */

public class FractionView extends LinearLayout {

    private static final float FACTOR = 4.5f;//分子分母间距参数，间距为字号的1/FACTOR
    private TextView text_prefix, text_numerator, text_denominator;//前缀，分子，分母
    private View fraction_container;//分子+分母视图区域
    private View view_divider;//分子分母的水平分隔视图

    public FractionView(final Context context) {
        super(context);
        init();
    }

    public FractionView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FractionView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Passing this view as root with attach set to true puts the inflated views directly under
        // it, so initView can find them by id right after.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_view_fractional, this, true);
        initView();
    }

    private void initView() {
        text_prefix = findViewById(R.id.text_prefix);
        text_numerator = findViewById(R.id.text_numerator);
        view_divider = findViewById(R.id.view_divider);
        text_denominator = findViewById(R.id.text_denominator);
        fraction_container = findViewById(R.id.fraction_container);
    }

    public void setText(Fraction fraction) {
        text_prefix.setText(fraction.getPrefix());
        // A fraction with either part empty, such as "{|2}", shows only its prefix.
        if (TextUtils.isEmpty(fraction.getNumerator())
                ||TextUtils.isEmpty(fraction.getDenominator())){
            fraction_container.setVisibility(GONE);
            return;
        }

        fraction_container.setVisibility(VISIBLE);
        text_numerator.setText(fraction.getNumerator());
        text_denominator.setText(fraction.getDenominator());
    }

    /**
     * Used as the fallback when parsing fails, so the whole string goes into the prefix text and
     * the fraction block is hidden.
     */
    public void setText(String content) {
        text_prefix.setText(content);
        fraction_container.setVisibility(GONE);
    }

    public void setTextColor(int color) {
        try {
            text_prefix.setTextColor(color);
            text_numerator.setTextColor(color);
            text_denominator.setTextColor(color);
            view_divider.setBackgroundColor(color);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTextSize(float sp) {
        try {
            // Sizes are applied in dp, which matches how DigitalFormulaView measures them. At
            // density 2 and size 24, the divider becomes 48 / 12 = 4 px and the spacing is
            // dp2px(24 / 4.5) = 10 px.
            text_prefix.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
            text_numerator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
            text_denominator.setTextSize(TypedValue.COMPLEX_UNIT_DIP, sp);
            //线也调节粗细
            view_divider.getLayoutParams().height = dp2px(sp) / 12;
            //分子分母间距也随字号缩放，为字号的1/4.5
            setLineMargin(dp2px(sp / FACTOR));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 设置分子分母间的间距
     */
    private void setLineMargin(int margin_height) {
        ViewGroup.LayoutParams lp = text_numerator.getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            MarginLayoutParams mlp = (MarginLayoutParams) lp;
            // Negative margins pull the numerator and denominator toward the divider, and the pull
            // grows with the text size. A margin is set only when the child's layout params
            // support margins.
            mlp.bottomMargin = -margin_height;
        }
        lp = text_denominator.getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            MarginLayoutParams mlp = (MarginLayoutParams) lp;
            mlp.topMargin = -margin_height;
        }
        // Only margin fields were edited, so a layout pass is requested for the new spacing to be
        // applied.
        requestLayout();//重新布局
    }

    private int dp2px(float dpVal) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpVal,
                getResources().getDisplayMetrics());
    }

}
