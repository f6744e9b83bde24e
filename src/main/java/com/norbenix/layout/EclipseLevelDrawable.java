/*
 * Draws a level gauge as a quarter ring of coloured segments centred on one corner of the view,
 * with two text labels beside it. Layout options come from XML attributes in the constructor,
 * callers pass the level and labels through setLevels, and onDraw rebuilds every shape each frame.
 * When no colours are given, the ring uses shades, which fillShades derives from one base colour.
 * Any exception while drawing is caught, leaving whatever was already drawn.
 */
package com.norbenix.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.AttributeSet;
import android.view.View;

import java.util.StringTokenizer;

public final class EclipseLevelDrawable extends View {
    private ShapeDrawable barShape = null;
	private double fraction = 0.1;
	private String topLabel = "";
	private String bottomLabel = "";
    boolean clockwise = false;
    boolean darkText = false;
    byte quadrant = 1;
    int[] colors = null;
    int bgColor = 0xFFFFFFFF;
    int padding = 0;
    int barWidth = 0;
    final int shades[] = new int[15];
    // dark grey
	private int fallbackColor = 0xFF222222;

	/**
	 * bgcolor and colors are read as hexadecimal, colors as a comma-separated list; one entry that
	 * fails to parse discards the whole list, so the shades are used instead.
	 */
	public EclipseLevelDrawable(Context context, AttributeSet attrs) {
		super(context, attrs);
		fraction = 0.1;
		clockwise = attrs.getAttributeBooleanValue("namespace", "clockwise", false);
		quadrant = (byte) attrs.getAttributeIntValue("namespace", "quadrant", 1);
		String color = attrs.getAttributeValue("namespace", "bgcolor");
		if ((color!=null) && (color.trim().length()>0)) {
			try {
				bgColor = Integer.parseInt(color, 16);
			}
			catch (Exception e) {
			}
		}
		color = attrs.getAttributeValue("namespace", "colors");
		if ((color!=null) && (color.trim().length()>0)) {
			try {
				StringTokenizer st = new StringTokenizer(color, ",");
				colors = new int[st.countTokens()];
				int i = 0;
				while (st.hasMoreTokens()) {
					colors[i++] = Integer.parseInt(st.nextToken(), 16);
				}
			}
			catch (Exception e) {
				colors = null;
			}
		}
		padding = attrs.getAttributeIntValue("namespace", "padding", 1);
		barWidth = attrs.getAttributeIntValue("namespace", "barwidth", 0);
	}
	
	/**
	 * Keeps every attribute default: quadrant 1, counterclockwise, no padding, and a bar width
	 * chosen on first draw.
	 */
	public EclipseLevelDrawable(Context context) {
		super(context);
		fraction = 0.1;
	}
	
	public final void setLevels(double fraction, String top, String bottom) {
		this.fraction = fraction;
		topLabel = top;
		bottomLabel = bottom;
		invalidate();
	}
	
	/**
	 * Fills from the last entry down, each one 10% darker in HSV value. The last entry is rgb
	 * made opaque; shades[0] has 0.9^14, about 23% of its brightness.
	 */
	public final void fillShades(int rgb) {
		for (int i = shades.length-1; i>=0; i--) {
			shades[i] = rgb | 0xFF000000;
			float[] hsv = new float[3];
			Color.colorToHSV(rgb, hsv);
			hsv[2] = hsv[2] * 0.9f;
			rgb = Color.HSVToColor(hsv);
		}
	}
	
	public final void setDarkText(boolean darkText) {
		this.darkText = darkText;
	}
	
	public final void setFallbackColor(int color) {
		// OR-ing in the alpha byte keeps the colour opaque whatever alpha the caller passed.
		fallbackColor = color | 0xFF000000;
	}
	
	@Override
	protected final void onDraw(Canvas canvas) {
		try {
			final int width = getWidth();
			final int height = getHeight();
			final int outerRadius = Math.max(width, height);
			// The default is taken once from the first drawn width and then kept, since barWidth
			// is no longer zero.
			if (barWidth==0) {
				barWidth = width / 4;
			}
			final int innerRadius = outerRadius - barWidth; 
			// bgColor is compared as a signed int, so the default 0xFFFFFFFF (-1) fails the test
			// and no background is filled.
			if (bgColor > 0) {
				try {
					barShape = new ShapeDrawable(new RectShape());
					barShape.getPaint().setColor(bgColor);
					barShape.setBounds(0, 0, width, height);
					barShape.draw(canvas);
				}
				catch (Exception e) {}
			}
			if (colors == null) {
				colors = shades;
			}
			final int colorsLength = colors.length;
			int labelX = width / 4; 
			int labelY = (height * 5) / 6;  
			int originY = height;
			int originX = 0;
			double startAngle = 90.0;
			double endAngle = 0.0;
			// Quadrant picks the corner the ring is centred on and its 90-degree span: 1 or any
			// other value is bottom-left over 0..90, 2 bottom-right over 90..180, 3 top-right over
			// -180..-90, 4 top-left over -90..0.
			switch (quadrant) {
			case 2:
				originX = width;
				originY = height;
				startAngle = 180.0;
				endAngle = 90.0;
				labelX = (width * 3) / 4;
				break;
			case 3:
				labelX = (width * 3) / 4;
				labelY = height / 6;
				originY = 0;
				originX = width;
				startAngle = -90.0;
				endAngle = -180.0;
				break;
			case 4:
				labelY = height / 6;
				originY = 0;
				originX = 0;
				startAngle = 0.0;
				endAngle = -90.0;
				break;
			}
			int sign = clockwise ? -1 : 1;
			// Segments are laid from startAngle toward endAngle in steps of sign; for quadrant 1
			// counterclockwise the swap makes them run from 0 up to 90 degrees.
			if (!clockwise) {
				double t = startAngle;
				startAngle = endAngle;
				endAngle = t;
			}
			float vertScale = 1;
			float horizScale = 1;
			// Squashes the circle so the ring reaches both edges of a non-square view. For
			// example, 200x100 gives outerRadius 200 and vertScale 0.5, a vertical radius of 100.
			if (width < height) { 
				horizScale = ((float)width) / (float)height; 
			} else if (width > height) { 
				vertScale = ((float)height) / (float)width; 
			}
			// 90 / colorsLength is integer division, so with 7 colours each arc is 12 degrees and
			// the last segment, forced to end at endAngle, spans the leftover 18; an empty colors
			// array throws here and the outer catch leaves only the background.
			double arcSize = Math.round(90 / colorsLength);
			double nextAngle;
			double midAngle;
            for (int i=0; i<colorsLength; i++) {
            	nextAngle = startAngle + (sign * arcSize);
            	if (i == (colorsLength - 1)) 
            		nextAngle = endAngle;
            	int color = fallbackColor;
    			// Same rounding as a bar meter: 15 segments at fraction 0.5 give 7.5, lighting
    			// i=0..6.
    			if ((colorsLength * fraction) > (i+0.5)) {
    				color = colors[i];
    			}
    			// The segment stops padding degrees short of nextAngle, leaving a gap before the
    			// next one starts.
    			midAngle = nextAngle - (padding * sign);
                Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
                p.setStrokeWidth(1.0f);
    			p.setColor(color);
    			p.setStyle(Paint.Style.FILL_AND_STROKE);
    			p.setAntiAlias(true);
    			double rad = startAngle / (180 / Math.PI);
				// Corners of the segment: outer and inner radius at its start angle, then inner
				// and outer at its end, each axis scaled to fit the view.
				double[] coords = new double[] {  
						Math.round(Math.cos(rad)*horizScale*outerRadius),
						Math.round(Math.sin(rad)*vertScale*outerRadius),
						
						Math.round(Math.cos(rad)*horizScale*innerRadius),
						Math.round(Math.sin(rad)*vertScale*innerRadius),
						
						Math.round(Math.cos(midAngle / (180 / Math.PI))*horizScale*innerRadius),
						Math.round(Math.sin(midAngle / (180 / Math.PI))*vertScale*innerRadius),
						
						Math.round(Math.cos(midAngle / (180 / Math.PI))*horizScale*outerRadius),
						Math.round(Math.sin(midAngle / (180 / Math.PI))*vertScale*outerRadius) };
				Point[] points = new Point[4];
				// Canvas y grows downward, so y offsets are subtracted from originY while x
				// offsets are added.
				points[0] = new Point((int) coords[0] + originX, originY - (int) coords[1]);
				points[1] = new Point((int) coords[2] + originX, originY - (int) coords[3]);
				points[2] = new Point((int) coords[4] + originX, originY - (int) coords[5]);
				points[3] = new Point((int) coords[6] + originX, originY - (int) coords[7]);
				Path polyPath = new Path();
				polyPath.setFillType(Path.FillType.EVEN_ODD);
				polyPath.moveTo(points[0].x, points[0].y);
				polyPath.lineTo(points[1].x, points[1].y);
				polyPath.lineTo(points[2].x, points[2].y);
				polyPath.lineTo(points[3].x, points[3].y);
				polyPath.lineTo(points[0].x, points[0].y);
				polyPath.close();
				canvas.drawPath(polyPath, p);
				startAngle = nextAngle;
            }
            
            Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Text size is a sixth of the smaller view side; the bottom label sits one text height
            // below the top one.
            int fontSize = Math.min(Math.round(width / 6), Math.round(height / 6));
            p.setTextSize(fontSize);
            p.setTextAlign(Paint.Align.CENTER);
            if (darkText) {
            	p.setColor(0xFF000000);// black
            } else {
            	p.setColor(0xFFCCCCCC);// light grey
            }
            canvas.drawText(topLabel, labelX, labelY, p);
            p.setColor(Color.rgb(80, 80, 80));// dark grey
            canvas.drawText(bottomLabel, labelX, labelY + fontSize, p);
		}
		catch(Exception e) {
		}
    	
	}
}
