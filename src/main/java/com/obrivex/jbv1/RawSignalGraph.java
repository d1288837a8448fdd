/*
 * Draws a scrolling chart of recent front-strength, rear-strength and frequency samples from an
 * alert history, plus an optional top-down marker placed relative to the vehicle's heading.
 * setScan supplies the AlertRecord2 whose history and overlay marker onDraw reads. onDraw uses the
 * size saved by onSizeChanged, so nothing sensible is plotted before layout. Each frame draws the
 * marker, then axes, grid and legend, then three paths running leftwards from the newest sample
 * across a 72-second window.
 */
package com.obrivex.jbv1;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class RawSignalGraph extends View
{
	Paint axisPaint, gridPaint, frontPaint, rearPaint, freqPaint, lockoutPaint, lockoutAlertPaint, centerPaint, targetPaint, labelPaint;
	Path frontPath, rearPath, freqPath;
	Context context;
	AlertHistory showHistory = null;
	boolean showAutoScale = true;
	boolean isG2 = false;
	boolean showLegend = false;
	boolean useMask = true;
	AlertMarker lockDisplay = null;
	int baseColor = 0x90000000;
	int gridColor = 0x22FF8800;
	int lineIdleColor = 0x33FF8800;
	int lineActiveColor = 0xFFFF8800;
	int alertBandColor = 0xAAFF8800;
	int lockoutAlertColor = 0x99F5F5F5;
	int lockCenterColor = 0xCCFFFFFF;
	int lockTargetColor = 0xCC000000;
	/**
	 * Legend offsets derive from this one size: ticks are a sixth of it and the inset a third;
	 * since tickSize equals R_12A / 6, the FREQ row reduces to labelTopY + 2·R_12A + tickSize, one
	 * size below REAR.
	 */
	int R_12A = JBV1Util.DP_16_A;
	int tickSize = R_12A / 6;
	int tickPad = R_12A / 3;
	int labelTopY = R_12A + 2;
	int frontLabelY = labelTopY + tickSize;
	int rearLabelY = labelTopY + R_12A + tickSize;
	int freqLabelY = labelTopY + (R_12A + tickSize) * 2 - R_12A / 6;
	int GRAPH_SCAN_SECONDS = 72;
	int frontColor = 0xFFFF0000;
	int rearColor = 0xFFBBBB00;
	int freqColor = 0xFF6FBFFF;

	public RawSignalGraph(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.context = context;
		initPaints();
	}

	int viewWidth = 0;
	int viewHeight = 0;

	private void initPaints()
	{
		frontPath = new Path();
		rearPath = new Path();
		freqPath = new Path();
		gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setStrokeWidth(1);
		gridPaint.setColor(gridColor);
		axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisPaint.setStyle(Paint.Style.STROKE);
		axisPaint.setStrokeWidth(2);
		axisPaint.setColor(lineIdleColor);
		frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		frontPaint.setStyle(Paint.Style.STROKE);
		frontPaint.setStrokeWidth(JBV1Util.DP_1_5A);
		rearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		rearPaint.setStyle(Paint.Style.STROKE);
		rearPaint.setStrokeWidth(JBV1Util.DP_1_5A);
		freqPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		freqPaint.setStyle(Paint.Style.STROKE);
		freqPaint.setStrokeWidth(JBV1Util.DP_1_5B);
		lockoutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lockoutPaint.setStyle(Paint.Style.FILL);
		lockoutPaint.setColor(alertBandColor);
		lockoutPaint.setStrokeWidth(3);
		lockoutAlertPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lockoutAlertPaint.setStyle(Paint.Style.FILL);
		lockoutAlertPaint.setColor(lockoutAlertColor);
		lockoutAlertPaint.setStrokeWidth(3);
		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setStyle(Paint.Style.FILL);
		centerPaint.setColor(lockCenterColor);
		centerPaint.setStrokeWidth(3);
		targetPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		targetPaint.setStyle(Paint.Style.FILL);
		targetPaint.setColor(lockTargetColor);
		targetPaint.setStrokeWidth(3);
		labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		labelPaint.setTypeface(JBV1App.boldTypeface);
		labelPaint.setStyle(Paint.Style.FILL);
		labelPaint.setStrokeWidth(3);
	}

	/**
	 * Returns the value unchanged; the second argument is not used.
	 */
	public float rawScale(int data, int movingAvg)
	{
		return data;
	}

	/**
	 * Puts equal values mid-range and moves each unit of difference a tenth of the half-range,
	 * clamped to 0..viewHeight. Example with viewHeight 100: mid is 50, a difference of +4 gives
	 * 4/10·50+50 = 70, and +12 gives 110, clamped to 100.
	 */
	public float scaleToHeight(int freq, int avg, int viewHeight)
	{
		float mid = viewHeight / 2;
		float output = (freq - avg) / 10f * mid + mid;
		if (output > viewHeight) output = viewHeight;
		if (output < 0) output = 0;
		return output;
	}

	/**
	 * A null scan is stored but keeps the previous history and marker and causes no redraw;
	 * useLock decides whether the scan's overlayView marker is shown.
	 */
	public void setScan(AlertRecord2 mScan, boolean useLock)
	{
		scan = mScan;
		if (scan != null)
		{
			showHistory = scan.history;
			lockDisplay = useLock ? scan.overlayView : null;
			invalidate();
		}
	}

	public void setBaseColor(int color, boolean refresh)
	{
		// Zero resets to the initial translucent black.
		if (color == 0) color = 0x90000000;
		if (color != baseColor)
		{
			baseColor = color;
			if (refresh) invalidate();
		}
	}

	int maxLeftX = R_12A * 4;
	AlertRecord2 scan;

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		boolean hasData = showHistory != null;
		int axisColor = hasData ? lineActiveColor : lineIdleColor;
		int width = viewWidth;
		int height = viewHeight;
		// Only views taller than three label sizes stop the trace at maxLeftX.
		boolean isLong = height > R_12A * 3;
		int defaultScale = 105;
		if (lockDisplay != null && scan != null)
		{
			// Pixels per metre of distanceMeters, so the view height spans 500 metres; the marker
			// radius uses the same scale.
			float scale = height / 500f;
			float cX = width / 2f;
			float cY = height / 2f;
			try
			{
				// generate x,y coordinates
				double userHeading = JBV1App.carHeading;
				double drawItemBearing = lockDisplay.bearingDegrees - userHeading;
				if (drawItemBearing < 0) drawItemBearing += 360;
				// Converts a clockwise bearing relative to the heading into a counter-clockwise
				// screen angle where 0 points right. Relative bearing 0 gives 90 (up), 90 gives 0
				// (right), and 300 gives 450-300 = 150 (upper left).
				double drawItemBearingOffset = drawItemBearing < 270 ? 90 : 450;
				double drawPolarAngle = (drawItemBearingOffset - drawItemBearing);
				float r = (float) (lockDisplay.distanceMeters);
				float esr = lockDisplay.radius;
				double theta = Math.toRadians(drawPolarAngle);
				float dotX = cX + (float) (r * scale * Math.cos(theta));
				// Screen y grows downwards, so the sine term is subtracted.
				float dotY = cY - (float) (r * scale * Math.sin(theta));
				// A negative lastSeenTime selects the lighter lockout-alert fill instead of the
				// band fill.
				Paint p = (scan != null ? scan.lastSeenTime : 0L) < 0L ? lockoutAlertPaint : lockoutPaint;
				canvas.drawCircle(dotX, dotY, esr * scale, p);
				canvas.drawCircle(dotX, dotY, 6, targetPaint);
				canvas.drawCircle(cX, cY, 6, centerPaint);
			}
			catch (Exception e)
			{
				Log.e("RawSignalGraph", "Error drawing lockout", e);
			}
		}
		axisPaint.setColor(axisColor); // top axis
		canvas.drawLine(0, 0, width, 0, axisPaint);
		for (int i = 1; i < 4; i++)
		{
			float gridH = (i / 4f) * height;
			try
			{
				canvas.drawLine(0, gridH, width, gridH, gridPaint);
			}
			catch (Exception e)
			{
				Log.e("RawSignalGraph", "error drawing grid", e);
				break;
			}
		}
		axisPaint.setColor(axisColor); // bottom axis
		canvas.drawLine(0, height, width, height, axisPaint);
		try
		{
			if (showLegend)
			{
				labelPaint.setTextSize(R_12A);
				labelPaint.setColor(frontColor);
				canvas.drawText("FRONT", tickPad, frontLabelY, labelPaint);
				labelPaint.setColor(rearColor);
				canvas.drawText("REAR", tickPad, rearLabelY, labelPaint);
				labelPaint.setColor(freqColor);
				canvas.drawText("FREQ", tickPad, freqLabelY, labelPaint);
			}
			if (!hasData) return;
			int size = showHistory.alerts.size();
			if (size <= 1) return;
			// Starting at 1 keeps the divisor below non-zero even when every sample is zero.
			int scaleMax = 1;
			if (showAutoScale)
			{
				for (int x = size - 1; x >= 0; x--)
				{
					try
					{
						TargetSnapshot a = showHistory.alerts.get(x);
						if (a.scaledFront > scaleMax) scaleMax = a.scaledFront;
						if (a.scaledRear > scaleMax) scaleMax = a.scaledRear;
					}
					catch (Exception e)
					{ // fall back to the default scale
						// If any sample read fails, the fixed scale of 105 is used for the whole
						// frame.
						scaleMax = defaultScale;
						break;
					}
				}
			}
			else scaleMax = defaultScale;
			// Gives pixels per strength unit; y = height - value·scaler puts scaleMax at the top.
			// Example: height 200, scaleMax 50 and a strength of 25 plot at y 100.
			float scaler = height / (scaleMax * 1.0f);
			TargetSnapshot alert = showHistory.alerts.get(showHistory.alerts.size() - 1);
			float lastA = rawScale(alert.scaledFront, scaleMax);
			float lastB = rawScale(alert.scaledRear, scaleMax);
			// scaleMax is passed as the range, so after multiplying by scaler the frequency trace
			// also spans the full height.
			float lastC = scaleToHeight(alert.index, showHistory.recentAverage, scaleMax);
			frontPaint.setColor(frontColor);
			rearPaint.setColor(rearColor);
			freqPaint.setColor(freqColor);
			frontPath.reset();
			rearPath.reset();
			freqPath.reset();
			freqPath.moveTo(width, height - lastC * scaler);
			rearPath.moveTo(width, height - lastB * scaler);
			frontPath.moveTo(width, height - lastA * scaler);
			long deltaMs = GRAPH_SCAN_SECONDS * 1000L;
			long smallTrackInterval = 0;
			// The walk ends at the first sample older than the window plus 12 seconds, which is 84
			// s.
			long marginMs = (GRAPH_SCAN_SECONDS + 12) * 1000L;
			long nowSystem = JBV1Util.getElapsedRealtime();
			// Starts at the second-newest sample because the newest already gave each path its
			// start point on the right edge.
			long time = showHistory.alerts.size() - 2;
			while (time >= 0)
			{
				TargetSnapshot alert2 = showHistory.alerts.get((int) time);
				if (alert2.creationTime < nowSystem - marginMs) break;
				// x position: newest sample at the right edge, older ones further left
				float pos = (1.0f - (float) smallTrackInterval / deltaMs) * width;
				float A = height - rawScale(alert2.scaledFront, scaleMax) * scaler;
				float B = height - rawScale(alert2.scaledRear, scaleMax) * scaler;
				float C = height - scaleToHeight(alert2.index, showHistory.recentAverage, scaleMax) * scaler;
				freqPath.lineTo(pos, C);
				// Each lineTo is followed by a moveTo to the same point, so every segment becomes
				// its own subpath.
				freqPath.moveTo(pos, C);
				rearPath.lineTo(pos, B);
				rearPath.moveTo(pos, B);
				frontPath.lineTo(pos, A);
				frontPath.moveTo(pos, A);
				if (time > 0)
				{
					TargetSnapshot nextAlert = showHistory.alerts.get((int) time - 1);
					// The gap to the next older sample is added after this one is placed. Example:
					// with 1000 ms gaps, the third-newest sample lands at (1 - 1000/72000) of the
					// width.
					smallTrackInterval += alert2.creationTime - nextAlert.creationTime;
				}
				if (isLong && pos <= maxLeftX) break;
				time--;
			}
			canvas.drawPath(freqPath, freqPaint);
			canvas.drawPath(rearPath, rearPaint);
			canvas.drawPath(frontPath, frontPaint);
		}
		catch (Exception e)
		{
			Log.e("RawSignalGraph", "onDraw", e);
		}
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight)
	{
		// Stored for onDraw; both stay 0 until the first layout.
		viewWidth = width;
		viewHeight = height;
		super.onSizeChanged(width, height, oldWidth, oldHeight);
	}

	/**
	 * None of these setters invalidates; each new value takes effect on the next draw.
	 */
	public void setAutoScale(boolean b)
	{
		showAutoScale = b;
	}

	public void setIsG2(boolean b)
	{
		isG2 = b;
	}

	public void setLegend(boolean b)
	{
		showLegend = b;
	}

	public void setMask(boolean b)
	{
		useMask = b;
	}
}
