package com.synera.api;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * The box a pin shows on a tap: a title and a text above a pointer to the pin. Map makes its
 * texture from createPopup and draws it as a (width + 20) x (height + 90) quad above the pin.
 */
public class Popup {
	/**
	 * This is the full height below the box; the pointer's tip stops SIDE_MARGIN above the
	 * bitmap's bottom edge.
	 */
	private static final int POINTER_HEIGHT = 90;
	private static final int SIDE_MARGIN = 20;

	/**
	 * -1 lets the map choose: mapWidth - 200 and mapHeight / 3.
	 */
	public int width = -1;
	public int height = -1;
	// true until Map has made the popup's texture
	public boolean requireReload = true;
	// 0, 1, 2 as Map steps the popup's animation
	public int animationState = 0;

	private float density;
	private String title;
	private String text = "";
	private int popupStyle = 0;

	public Popup(Resources resources, String title) {
		this.density = resources.getDisplayMetrics().density;
		this.title = title;
	}

	public void setPopupStyle(int popupStyle) {
		this.popupStyle = popupStyle;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * The popup makes its own bitmap, so Map may recycle it.
	 */
	public boolean isRequireRecycle() {
		return true;
	}

	/**
	 * Draws the popup of the one style there is (0): a white box with a border, the title and the
	 * text, and a pointer at the bottom centre. The bitmap is (width + 20) wide and the content's
	 * height plus 90 high; the content is no higher than the given height.
	 */
	public Bitmap createPopup(int width, int height) {
		float titleSize = 18 * density;
		float textSize = 14 * density;
		float padding = 8 * density;
		// The content height is clamped to 1 up to three paddings plus the title and the text. At
		// density 2 that is min(height, 48 + 36 + 28 = 112).
		int contentHeight = (int) Math.min(Math.max(height, 1), padding * 3 + titleSize + textSize);
		int boxWidth = width + SIDE_MARGIN;

		// With width 300, height 500 and density 2, the bitmap is 320 x 202.
		Bitmap bitmap = Bitmap.createBitmap(boxWidth, contentHeight + POINTER_HEIGHT, Bitmap.Config.ARGB_8888);
		// The bitmap starts transparent, so the map shows through beside the pointer.
		bitmap.eraseColor(0x00000000);
		Canvas canvas = new Canvas(bitmap);

		Paint box = new Paint(Paint.ANTI_ALIAS_FLAG);
		box.setColor(0xFFFFFFFF);
		Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
		border.setColor(0xFF555555);
		border.setStyle(Paint.Style.STROKE);
		border.setStrokeWidth(density);

		Path shape = new Path();
		float pointerTop = contentHeight;
		// The tip is at contentHeight + 70, which leaves 20 px clear below it.
		float pointerBottom = contentHeight + POINTER_HEIGHT - SIDE_MARGIN;
		shape.moveTo(0, 0);
		shape.lineTo(boxWidth, 0);
		shape.lineTo(boxWidth, pointerTop);
		// The pointer's base is 2 x SIDE_MARGIN = 40 px wide, centred on the box.
		shape.lineTo(boxWidth / 2f + SIDE_MARGIN, pointerTop);
		shape.lineTo(boxWidth / 2f, pointerBottom);
		shape.lineTo(boxWidth / 2f - SIDE_MARGIN, pointerTop);
		shape.lineTo(0, pointerTop);
		shape.close();
		// The fill is drawn first, so the border stroke lies on top of it.
		canvas.drawPath(shape, box);
		canvas.drawPath(shape, border);

		Paint titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titlePaint.setColor(0xFF000000);
		titlePaint.setTextSize(titleSize);
		titlePaint.setFakeBoldText(true);
		canvas.drawText(title, padding, padding + titleSize, titlePaint);

		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(0xFF333333);
		textPaint.setTextSize(textSize);
		// The text baseline sits at padding, title, padding, then the text's size.
		canvas.drawText(text, padding, padding * 2 + titleSize + textSize, textPaint);
		return bitmap;
	}
}
