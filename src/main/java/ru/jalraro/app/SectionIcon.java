/*
 * Draws a line icon for a section name from path data on a 24-unit grid. The constructor picks the
 * path once. onDraw scales it to the largest centered square and strokes it in the current color,
 * which color() changes and redraws. The icon is hidden from accessibility services, so any label
 * has to come from the surrounding views.
 */
package ru.jalraro.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

import androidx.core.graphics.PathParser;

final class SectionIcon extends View {
	private final Path path;private final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);private int color=MainActivity.BLUE;
	/**
	 * Several names share one path, and any name not listed gets the default path.
	 */
	SectionIcon(Context context,String name){super(context);path=PathParser.createPathFromPathData(switch(name){
		case "menu"->"M3 3H9V9H3ZM15 3H21V9H15ZM3 15H9V21H3ZM15 15H21V21H15Z";
		case "news"->"M4 3H20V21H4ZM8 7H16M8 11H16M8 15H11M8 18H16";
		case "calendar","events"->"M3 5H21V21H3ZM7 3V7M17 3V7M3 11H21M8 15H10M14 15H16";
		case "radio","media"->"M4 8C2 11 2 13 4 16M7 5C3 10 3 14 7 19M20 8C22 11 22 13 20 16M17 5C21 10 21 14 17 19M12 10A2 2 0 1 0 12 14A2 2 0 1 0 12 10";
		case "weather"->"M12 6A6 6 0 1 0 12 18A6 6 0 1 0 12 6M12 1V3M12 21V23M1 12H3M21 12H23M4 4L6 6M18 18L20 20M4 20L6 18M18 6L20 4";
		case "directory","problems"->"M12 21C12 21 4 15 4 10A8 8 0 0 1 20 10C20 15 12 21 12 21ZM12 7A3 3 0 1 0 12 13A3 3 0 1 0 12 7";
		case "jobs"->"M3 7H21V21H3ZM8 7V3H16V7M3 12H21M12 11V15";
		case "deals"->"M4 20L20 4M6 3A3 3 0 1 0 6 9A3 3 0 1 0 6 3M18 15A3 3 0 1 0 18 21A3 3 0 1 0 18 15";
		case "transport"->"M5 3H19V20H5ZM5 11H19M9 6H15M8 15H9M15 15H16M8 20V22M16 20V22";
		case "timer","alarm"->"M12 4A8 8 0 1 0 12 20A8 8 0 1 0 12 4M12 8V12L16 14M4 3L1 6M20 3L23 6";
		case "calculator"->"M5 2H19V22H5ZM8 6H16M8 11H10M14 11H16M8 15H10M14 15H16M8 19H10M14 19H16";
		case "tools"->"M3 3H9V9H3ZM15 3H21V9H15ZM3 15H9V21H3ZM15 15H21V21H15Z";
		case "horoscope"->"M12 2L15 8L22 9L17 14L18 21L12 18L6 21L7 14L2 9L9 8Z";
		case "xonix"->"M3 3H21V21H3ZM9 3V21M15 3V21M3 9H21M3 15H21";
		// The 1.7 stroke width is in grid units, so it scales with the view. Round caps and joins
		// keep short segments visible.
		default->"M3 10L12 2L21 10V21H3ZM9 21V13H15V21";});paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(1.7f);paint.setStrokeCap(Paint.Cap.ROUND);paint.setStrokeJoin(Paint.Join.ROUND);setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
	/**
	 * A 48×36 view gives s=36, a shift of (6, 0), a scale of 1.5 and a 2.55 px stroke. save() and
	 * restore() keep the transform from affecting later drawing.
	 */
	void color(int value){color=value;invalidate();}@Override public void onDraw(Canvas c){super.onDraw(c);c.save();float s=Math.min(getWidth(),getHeight());c.translate((getWidth()-s)/2f,(getHeight()-s)/2f);float scale=s/24f;c.scale(scale,scale);paint.setColor(color);c.drawPath(path,paint);c.restore();}
}
