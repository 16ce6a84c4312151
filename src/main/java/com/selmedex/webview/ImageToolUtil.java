/*
 * Renders images with Canvas. textAsBitmap draws an optional bold, centered title above wrapped
 * text. compositeBitmap scales a list of bitmaps into a grid of rows and columns. Both take colors
 * as "#RRGGBB" strings through colorStrToInt, which falls back to black for anything else.
 */
package com.selmedex.webview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

public class ImageToolUtil {

    /**
     * The bitmap height is the wrapped text height plus paddings and title sizes. Example: text
     * wrapping to 120 px, vPad 20, titleSize 30, margins 10 and 8 gives 120 + 40 + 30 + 10 + 8 =
     * 208. An empty title zeroes all its sizes, so no space is reserved for it.
     */
    public static Bitmap textAsBitmap(String text, int textSize, String textColorStr, String bgColorStr, int imgWidth, int hPad, int vPad, String title, int titleSize, int titleMarginTop, int titleMarginBottom) {
        int textColor = colorStrToInt(textColorStr);
        int bgColor = colorStrToInt(bgColorStr);
        if (TextUtils.isEmpty(title)) {
            title = "";
            titleSize = 0;
            titleMarginTop = 0;
            titleMarginBottom = 0;
        }
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setSubpixelText(true);
        textPaint.setDither(true);
        // Text wraps to the width left after both horizontal paddings are removed.
        StaticLayout staticLayout = new StaticLayout(text, textPaint, imgWidth - hPad * 2, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);
        int imgHeight = staticLayout.getHeight() + vPad * 2 + titleSize + titleMarginTop + titleMarginBottom;
        Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        Paint titlePaint = new Paint();
        titlePaint.setTextSize(titleSize);
        titlePaint.setTextAlign(Paint.Align.CENTER); // 设置文字居中
        titlePaint.setFakeBoldText(true);
        titlePaint.setSubpixelText(true);
        titlePaint.setDither(true);
        // drawText takes a baseline, so the baseline sits one title size below the top margin;
        // Align.CENTER makes imgWidth / 2 the title's center.
        canvas.drawText(title, imgWidth / 2, titleSize + titleMarginTop, titlePaint);
        // save and restore bracket the translate so the offset for the body does not carry over to
        // later drawing.
        canvas.save();
        // 文字
        canvas.translate(hPad, vPad + titleSize + titleMarginTop + titleMarginBottom);
        staticLayout.draw(canvas);
        canvas.restore();
        return bitmap;
    }

    public static int colorStrToInt(String colorStr) {
        // Only "#RRGGBB" passes, so Color.parseColor never gets a format it would reject.
        if (isValidColorStr(colorStr))
            return Color.parseColor(colorStr);
        return Color.BLACK;
    }

    public static boolean isValidColorStr(String colorStr) {
        if (TextUtils.isEmpty(colorStr)) {
            return false;
        }
        // Exactly seven characters are required: "#1A2b3C" passes, while "#FFF" and the alpha form
        // "#FF1A2B3C" are rejected and end up black.
        if (colorStr.length() != 7 || colorStr.charAt(0) != '#') {
            return false;
        }
        String chars = "0123456789ABCDEFabcdef";
        for (int i = 1; i < colorStr.length(); i++) {
            char ch = colorStr.charAt(i);
            if (chars.indexOf(ch) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 将多张图片拼接成网格排版
     *
     * @param rows           行数
     * @param columns        列数
     * @param cellWidth      单元格宽度
     * @param cellHeight     单元格高度
     * @param padding        外边距
     * @param cellPadding    单元格间距
     * @param backgroundColor 背景颜色
     * @param images         图片列表
     * @return 拼接后的Bitmap
     */
    public static Bitmap compositeBitmap(int rows, int columns, int cellWidth, int cellHeight, int padding, int cellPadding, String backgroundColor, Bitmap... images) {
        int bgColor = colorStrToInt(backgroundColor);
        int imageCount = images.length;
        // Example: 3 columns of 100 px with cellPadding 10 and padding 20 give 40 + 300 + 20 = 360
        // px of width.
        int totalWidth = padding * 2 + columns * cellWidth + (columns - 1) * cellPadding;
        int totalHeight = padding * 2 + rows * cellHeight + (rows - 1) * cellPadding;
        Bitmap compositeBitmap = Bitmap.createBitmap(totalWidth, totalHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(compositeBitmap);
        canvas.drawColor(bgColor);
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                int imageIndex = r * columns + c;
                // Cells past the end of the list reuse images from its start: with 5 images in a 2
                // by 3 grid, cell 5 gets image 0.
                if(imageIndex>=imageCount){
                    imageIndex = imageIndex%imageCount;
                }
                Log.d("wqs","c"+imageIndex);
                int left = padding + c * (cellWidth + cellPadding);
                int top = padding + r * (cellHeight + cellPadding);
                Log.d("wqs", "-->第" + r + "行 第" + c + "列:left=" + left + " top=" + top);
                // Each image is stretched to the cell size without keeping its aspect ratio, and
                // filtering is off.
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(images[imageIndex],cellWidth,cellHeight,false);
                canvas.drawBitmap(scaledBitmap, left, top, null);
            }
        }
        return compositeBitmap;
    }
}
