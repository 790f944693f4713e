/*
 * Checks two custom views under Robolectric. A one-line label wrapped by AutoSizeHelper must
 * shrink its text to fit a fixed 300 by 200 box, then return to its set size when the text is
 * short. A CircleProgressBar must measure to a square of its smaller side and draw a ring followed
 * by a progress arc. The drawing is captured by overriding Canvas calls and recording their
 * arguments as strings.
 */
package com.bridano.sdkandroid;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.TextView;

import com.bridano.sdkandroid.core.CircleProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AutoSizeAndCircleTest
{
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aTooLongTextShrinksToItsLines()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TextView label = new TextView(activity);
		label.setMaxLines(1);
		// Unit 0 is TypedValue.COMPLEX_UNIT_PX, so 60 is raw pixels and can be compared directly
		// with getTextSize.
		label.setTextSize(0, 60);
		label.setText("A much too long header for such a narrow label");
		AutoSizeHelper.create(label);
		label.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		label.layout(0, 0, 300, 200);

		float shrunk = label.getTextSize();
		assertTrue(String.valueOf(shrunk), shrunk < 60);
		// Either the text now fits the 300 px width, or the size has stopped at a floor of 12
		// scaled pixels, where it may still overflow.
		assertTrue(label.getPaint().measureText(label.getText().toString()) <= 300 || shrunk == 12 * activity.getResources().getDisplayMetrics().scaledDensity);

		label.setText("Short");
		// Short text brings back the 60 px given before shrinking, so the helper must keep the
		// size that was originally set.
		assertEquals(60, label.getTextSize(), 0.5);
	}

	@Test
	public void theCircleMeasuresSquareAndDrawsItsRingAndArc()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CircleProgressBar circle = new CircleProgressBar(activity, Robolectric.buildAttributeSet().build());
		circle.setColor(Color.RED);
		circle.setMax(200);
		circle.setProgress(50);
		circle.measure(View.MeasureSpec.makeMeasureSpec(120, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		// Exact specs of 120 by 80 give an 80 by 80 square, so the smaller side wins.
		assertEquals(80, circle.getMeasuredWidth());
		assertEquals(80, circle.getMeasuredHeight());

		final List<String> drawn = new ArrayList<String>();
		circle.draw(new Canvas()
		{
			@Override
			public void drawOval(RectF oval, Paint paint)
			{
				drawn.add("ring " + oval.width() + " alpha " + Color.alpha(paint.getColor()));
			}

			@Override
			public void drawArc(RectF oval, float startAngle, float sweepAngle, boolean useCenter, Paint paint)
			{
				drawn.add("arc " + startAngle + " " + sweepAngle + " " + (paint.getColor() == Color.RED));
			}
		});
		// 50 of max 200 is a quarter, drawn as a sweep of -90 degrees from -90, which is twelve
		// o'clock. The translucent ring is drawn first; the arc uses the set color.
		assertEquals("[ring 77.0 alpha 77, arc -90.0 -90.0 true]", drawn.toString());
	}
}
