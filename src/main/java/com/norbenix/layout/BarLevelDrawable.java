/*
 * Renders a level meter as a column of equal rectangles, one per colour of the selected palette,
 * starting at the bottom edge and offset 10 px from the left. One ShapeDrawable is created per
 * frame and then recoloured and moved for each bar.
 */
package com.norbenix.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

public final class BarLevelDrawable extends View {
	final int backgroundColor; // dark grey
	private ShapeDrawable levelShape;
	private double levelFraction = 0.1;
	private int paletteIndex = 0;
	final int[][] palettes = new int[][]{
			{ // green
			0xFF003300, 0xFF004400, 0xFF005500, 0xFF006600, 0xFF007700, 0xFF008800, 0xFF009900, 0xFF00AA00,
			0xFF00BB00, 0xFF00CC00, 0xFF00DD00, 0xFF00EE00, 0xFF00FF00, },
			{ // red
			0xFF330000, 0xFF440000, 0xFF550000, 0xFF660000, 0xFF770000, 0xFF880000, 0xFF990000, 0xFFAA0000, 0xFFBB0000, 0xFFCC0000, 0xFFDD0000, 0xFFEE0000, 0xFFFF0000, }
		};

	public BarLevelDrawable(Context c, AttributeSet attrs) {
		super(c, attrs);
		backgroundColor = 0xFF222222;
		levelFraction = 0.1;
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		try {
			final int border = 0;
			// Each bar is the view height divided by the palette length, in whole pixels; with 13
			// colours and a 265 px view that is 20 px, and the 5 px remainder stays empty at the
			// top.
			int height = (int) Math.floor(getHeight() / palettes[paletteIndex].length);
			int width = getWidth() - border*2;
			int y = getHeight() - height + border*2;
			levelShape = new ShapeDrawable(new RectShape());
			// bars are stacked bottom-up; lit ones take the palette colour
			for (int i=0; i<palettes[paletteIndex].length; i++) {
				y = y + border;
				// Rounds the level to the nearest bar: with 13 colours and a fraction of 0.1, 1.3
				// exceeds i+0.5 only for i=0, so one bar is lit.
				if ((palettes[paletteIndex].length * levelFraction) > (i+0.5)) {
					levelShape.getPaint().setColor(palettes[paletteIndex][i]);
				} else {
					levelShape.getPaint().setColor(backgroundColor);					
				}
				levelShape.setBounds(border*2 + 10, y, width + border*2 + 10, y + height);
				levelShape.draw(canvas);
				y = y - (height + border);
			}
		}
		catch(Exception e) {
		}
	}
}
