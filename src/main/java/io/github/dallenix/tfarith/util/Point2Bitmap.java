/*
 * Renders strokes, given as lists of points, into a 128x64 bitmap. points2Bitmap flattens each
 * stroke into an x,y float array. arrFloat2Bitmap then finds the bounding box, shrinks the drawing
 * if it is too large and centres it. The five-argument overload draws each stroke as a path, or as
 * a single dot when the stroke never moves. The float arrays are changed in place between these
 * steps, and any exception yields a blank bitmap filled with the background colour.
 */
package io.github.dallenix.tfarith.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import io.github.dallenix.tfarith.entity.Point;

import java.util.ArrayList;
import java.util.List;

/**
 * 将点集绘制为位图
 */

public final class Point2Bitmap {

    private Point2Bitmap() {
    }

    public static Bitmap points2Bitmap(ArrayList<ArrayList<Point>> allPointList, int paintColor, int bgColor) {
        try {
            float[][] arrFloat = getArrFloatByPoints(allPointList);
            return arrFloat2Bitmap(arrFloat, paintColor, bgColor);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached for example when the list is empty or its first stroke has no points, because
        // the bounds search starts from arrFloat[0][0].
        Bitmap bm = Bitmap.createBitmap(128,64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        canvas.drawColor(bgColor);
        return bm;
    }

    private static float[][] getArrFloatByPoints(ArrayList<ArrayList<Point>> allPointList) {
        float[][] arrFloat = new float[allPointList.size()][];
        for (int i = 0; i < allPointList.size(); i++) {
            List<Point> pointList = allPointList.get(i);
            // Each point takes two slots: x at an even index and y at the next odd one.
            float[] floatArr = new float[pointList.size() * 2];
            int idx = 0;
            for (int a = 0; a < pointList.size(); a++) {
                Point p = pointList.get(a);
                floatArr[idx++] = p.x;
                floatArr[idx++] = p.y;
            }
            arrFloat[i] = floatArr;
        }
        return arrFloat;
    }

    /**
     * 缩放为符合 128x64 的尺寸
     */
    private static Bitmap arrFloat2Bitmap(float[][] arrFloat,int paintColor,int bgColor){
        float min_x = arrFloat[0][0];
        float min_y = arrFloat[0][1];
        float max_x = 0;
        float max_y = 0;
        for (int i = 0; i < arrFloat.length; i++) {
            for (int a = 0; a < arrFloat[i].length; a += 2) {
                float x = arrFloat[i][a];
                float y = arrFloat[i][a + 1];
                min_x = Math.min(x, min_x);
                min_y = Math.min(y, min_y);
                max_x = Math.max(x, max_x);
                max_y = Math.max(y, max_y);
            }
        }
        float width = max_x - min_x;
        float height = max_y - min_y;
        //最终缩放比例
        float scale_final = 1;
        //期望使用的最大宽
        float max_width = 128;
        //期望使用的最大高
        float max_height = 64;
        // The scale only ever shrinks. It stays 1 for drawings that already fit and otherwise
        // takes the smaller of the two ratios so both sides fit; a 256x64 box gives 128/256 = 0.5.
        if (width>max_width){
            scale_final = max_width/width;
        }
        if (height>max_height){
            float scale_h = max_height/height;
            scale_final = Math.min(scale_h,scale_final);
        }

        // Continuing that example, the scaled box is 128x32, so the x offset is 0 and the y offset
        // is (64 - 32) / 2 = 16.
        float x_offset_final = max_width-width*scale_final;//剩余宽度
        if (x_offset_final<=0){
            x_offset_final = 0;
        }else{
            x_offset_final = x_offset_final/2;//多出来的宽度，平均分配给前后
        }

        float y_offset_final = max_height-height*scale_final;//剩余高度
        if (y_offset_final<=0){
            y_offset_final = 0;
        }else{
            y_offset_final = (max_height-height*scale_final)/2;//多出来的高度，平均分配给上下
        }

        //缩放比例和偏移
        for (int i = 0; i < arrFloat.length; i++) {
            // After the minimum is subtracted, the value scaled and the offset added, every
            // coordinate of a non-empty stroke is at least 0.
            for (int a = 0; a < arrFloat[i].length; a++) {
                if (a % 2 == 0) {
                    arrFloat[i][a] = arrFloat[i][a] - min_x;
                    arrFloat[i][a] = arrFloat[i][a] * scale_final;
                    arrFloat[i][a] = arrFloat[i][a] + x_offset_final;
                } else {
                    arrFloat[i][a] = arrFloat[i][a] - min_y;
                    arrFloat[i][a] = arrFloat[i][a] * scale_final;
                    arrFloat[i][a] = arrFloat[i][a] + y_offset_final;
                }
            }
        }
        // The target size matches the 128x64 limits used for scaling, so the centred drawing fills
        // the bitmap.
        return arrFloat2Bitmap(128,64,arrFloat,paintColor,bgColor);
    }

    private static Bitmap arrFloat2Bitmap(int width, int height, float[][] arrFloat, int paintColor, int bgColor) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        //画路径
        Paint paint = new Paint();
        paint.setColor(paintColor);
        paint.setAntiAlias(false);//是否抗锯齿
        paint.setStyle(Paint.Style.STROKE);//设置是否是空心
        paint.setStrokeWidth(1.51f);//线条宽度，
        //画点
        Paint paint_point = new Paint();
        paint_point.setColor(paintColor);
        paint_point.setAntiAlias(false);//是否抗锯齿
        paint_point.setStrokeWidth(1.8f);

        for (int i = 0; i < arrFloat.length; i++) {
            float[] floatArr = arrFloat[i];
            Path path = new Path();
            // These hold only the first point, so every later point is compared with it; they stay
            // -1 when a stroke has no points.
            float last_x = -1;
            float last_y = -1;
            boolean isDrawPath = false;//某个连通区域是否可以用路径来绘制，而不使用点
            for (int a = 0; a < floatArr.length; a += 2) {
                //首点
                if (a == 0) {
                    last_x = floatArr[0];
                    last_y = floatArr[1];
                    path.moveTo(floatArr[0], floatArr[1]);
                    continue;
                }
                // 其它点
                path.lineTo(floatArr[a], floatArr[a + 1]);
                // Once one point differs from the first, the check is skipped for the rest of the
                // stroke.
                if (!isDrawPath) {
                    if (!(last_x == floatArr[a] && last_y == floatArr[a + 1])) {
                        isDrawPath = true;
                    }
                }
            }
            if (isDrawPath) {//存在与首点不同的点，用路径绘制
                canvas.drawPath(path, paint);
            } else {//假如只有连通区域只有一个点
                // Transformed coordinates are never negative, so this branch takes strokes whose
                // points all equal the first one. The else branch is reached only with the -1
                // markers of an empty stroke, whose path is empty.
                if (last_x >= 0 && last_y >= 0) {
                    canvas.drawPoint(last_x, last_y, paint_point);
                } else {
                    canvas.drawPath(path, paint);
                }
            }
        }
        return bitmap;
    }
}
