/*
 * Horizontal row that shows a formula string as FractionView children, one per piece returned by
 * Fraction.parseContent. setContent rebuilds the children each time. It first picks a text size
 * with calculateTextSize, which lowers the size one step per call until the estimated content fits
 * the fixed dimensions of the layout params. textSize and textColor are read when children are
 * built, so setTextSize and setTextColor should be called before setContent. Only setTextColor
 * also updates children that already exist.
 */
package io.github.dallenix.tfarith.view;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import io.github.dallenix.tfarith.entity.Fraction;

import java.util.ArrayList;

/**
 * 数字公式
 * 拼装多个 FractionView
 */

public class DigitalFormulaView extends LinearLayout {
    private static final int MIN_TEXT_SIZE = 5;//最小字号（sp）
    /**
     * Stays 0 until setTextSize is called; it is measured and applied as dp through dp2px and
     * COMPLEX_UNIT_DIP, not as sp.
     */
    private float textSize;//字号（sp）
    private int textColor;//文字颜色

    public DigitalFormulaView(Context context) {
        super(context);
        init(null);
    }

    public DigitalFormulaView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public DigitalFormulaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        initView();
    }

    private void initView() {
    }

    /**
     * 自适应计算文字大小
     *@param fraList         数据源 该方法会递归调用
     * @param text_size_init 默认字号，如果布局属性是固定大小值，该参数会递减
     */
    private float calculateTextSize(ArrayList<Fraction> fraList, float text_size_init) {
        // Without layout params, as before the view has a parent, no fitting is done.
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params==null){
            return text_size_init;
        }

        //宽高都不是固定值，不用自适应
        if (params.width<0&&params.height<0){
            return text_size_init;
        }

        // This also ends the recursion. Each retry lowers the size by 1, so a start of 20 makes at
        // most 15 more calls before stopping at 5. A start of 0 returns 5 at once when a dimension
        // is fixed.
        if (text_size_init<=MIN_TEXT_SIZE){
            return MIN_TEXT_SIZE;
        }

        int max_width = 0;
        int max_height = 0;
        for (Fraction fraction : fraList) {
            String content = "";
            // Only the longer of numerator and denominator, by character count, is measured
            // because they stack vertically; the prefix is added in front because it sits beside
            // them.
            if (fraction.getDenominator().length()>fraction.getNumerator().length()){
                content = fraction.getDenominator();
            }else{
                content = fraction.getNumerator();
            }
            content = fraction.getPrefix()+content;

            Paint pFont = new Paint();
            pFont.setTextSize(dp2px(text_size_init));
            int width = (int)pFont.measureText(content);
            // Widths add up because the pieces sit side by side in this horizontal row.
            max_width+=width;
            Rect rect = new Rect();
            pFont.getTextBounds(content,0,content.length(),rect);
            // The parts stand side by side, so the tallest entry's text height times three is
            // the height estimate.
            max_height = Math.max(max_height, rect.height()*3);
        }

        // 只检查固定值的方向，放不下则字号减1后重新计算
        if (params.width<0){
            // Here params.width is negative (MATCH_PARENT or WRAP_CONTENT), so only the fixed
            // height is checked against the space inside the top and bottom padding.
            if (max_height>=getLayoutParams().height-getPaddingTop()-getPaddingBottom()){
                return calculateTextSize(fraList,text_size_init - 1);
            }
        }else if (params.height<0){
            // An extra 5dp of width is kept free on top of the horizontal padding.
            if (max_width>=getLayoutParams().width-getPaddingLeft()-getPaddingRight()-dp2px(5)){
                return calculateTextSize(fraList,text_size_init - 1);
            }
        }else{
            if (max_width>=getLayoutParams().width-getPaddingLeft()-getPaddingRight()-dp2px(5)){
                return calculateTextSize(fraList,text_size_init - 1);
            }else if (max_height>=getLayoutParams().height-getPaddingTop()-getPaddingBottom()){
                return calculateTextSize(fraList,text_size_init - 1);
            }
        }
        return text_size_init;
    }

    public void setContent(String content) {
        try {
            if (getChildCount()>0){
                this.removeAllViews();
            }
            ArrayList<Fraction> fraList = Fraction.parseContent(content);
            if (fraList!=null&&fraList.size()>0){
                // The fitted size is computed once and shared by every child, so all pieces render
                // at the same size.
                float _textSize = calculateTextSize(fraList,textSize);
                for (Fraction fraction : fraList) {
                    FractionView fractionView = new FractionView(getContext());
                    fractionView.setTextSize(_textSize);
                    fractionView.setTextColor(textColor);
                    fractionView.setText(fraction);
                    ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                    addView(fractionView,lp);
                }
            }
        } catch (Exception e) {
            // On any failure the whole string is shown as plain text in one FractionView at the
            // unfitted size. It appears after any children added before the failure.
            FractionView fractionView = new FractionView(getContext());
            fractionView.setTextSize(textSize);
            fractionView.setTextColor(textColor);
            fractionView.setText(content);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
            addView(fractionView,lp);
            e.printStackTrace();
        }
    }

    public void setTextColor(int color) {
        textColor = color;
        for (int i = 0,n=getChildCount(); i < n; i++) {
            // The cast holds because setContent only ever adds FractionView children.
            FractionView fractionView = (FractionView)getChildAt(i);
            fractionView.setTextColor(color);
        }
    }

    public void setTextSize(float sp) {
        textSize = sp;
    }

    private int dp2px(float dpVal) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dpVal,
                getResources().getDisplayMetrics());
    }
}
