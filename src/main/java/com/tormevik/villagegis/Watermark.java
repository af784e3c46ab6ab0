package com.tormevik.villagegis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;

/**
 * Draws up to two text lines near the bottom left of a copy of a photo.
 */
public class Watermark {
	
	private static String tag = "WatermarkUtility";
	private int textColor = Color.RED;
	private int defaultTextSize = 50;
	private boolean underlined = false;

	// Position of the top text line.
	private Point topTextPosition = new Point (10, 20); 
	
	// Position of the bottom text line.
	private Point bottomTextPosition = new Point (10, 50); 
	
    private int textSize = defaultTextSize;

	/**
	 * Draws up to two lines of text near the bottom left corner of a copy of the bitmap.
	 * The given positions are overwritten with the computed drawing positions.
	 * @param bitmap
	 * @param topText
	 * @param topPosition
	 * @param bottomText
	 * @param bottomPosition
	 * @return a Bitmap that has the watermark.
	 */
	private Bitmap drawTexts(Bitmap bitmap, String topText, Point topPosition,
			String bottomText, Point bottomPosition) {
		// Drawing goes onto a new bitmap, so the input bitmap is left unchanged.
		Bitmap photoWithWatermark = Bitmap.createBitmap(bitmap.getWidth(),
				bitmap.getHeight(), bitmap.getConfig());

		Canvas canvas = new Canvas(photoWithWatermark);
		canvas.drawBitmap(bitmap, 0, 0, null);

		
		Paint paint = new Paint();
		paint.setColor(this.textColor);

		// Text size scales with the bitmap height.
		textSize = (int)(bitmap.getHeight() / 25.0);
		if (textSize < 18)
			textSize = 18; // Minimum readable size.
		paint.setTextSize(textSize);
		paint.setUnderlineText(underlined);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		paint.setAntiAlias(true);

		// Margins relative to the bitmap size.
		int leftTextMargin = bitmap.getWidth() / 50;
		int bottomTextMargin = bitmap.getHeight() / 50;

		// This will only draw if we have text to draw.
		if (topText != "" && topPosition != null) {
			topPosition.x = leftTextMargin;
			// Sits one and a half text heights above the bottom line; for height 1000 that is y =
			// 1000 - (20 + 60) = 920.
			topPosition.y = (int) (photoWithWatermark.getHeight() - (bottomTextMargin + (1.5 * textSize))); // Give it extra space for margin.
			canvas.drawText(topText, topPosition.x, topPosition.y, paint);
		}
		// This will only draw if we have text to draw.
		if (bottomText != "" && bottomPosition != null) {
			bottomPosition.x = leftTextMargin;
			bottomPosition.y = photoWithWatermark.getHeight() - bottomTextMargin;
			canvas.drawText(bottomText, bottomPosition.x, bottomPosition.y, paint);
		}
		
		return photoWithWatermark;
	}

	/**
	 * @param bitmap
	 * @param topWatermarkText text of the top line.
	 * @param bottomWatermarkText text of the bottom line.
	 * @return Returns a bitmap with of a watermark.
	 */
	public Bitmap addWatermark(Bitmap bitmap, String topWatermarkText, String bottomWatermarkText) {
		// The stored positions are overwritten on every call, so the constructor defaults only
		// matter before the first call.
		return this.drawTexts(bitmap, topWatermarkText, topTextPosition,
				bottomWatermarkText, bottomTextPosition);
	}
}
