/*
 * Draws a spinning loading ring. The constructor turns styled attributes into paints, onMeasure
 * asks for a square sized from the radius, onSizeChanged fits the ring's bounds inside the
 * padding, and onDraw paints the fill, rim, moving bar and centred text. The bar's angle advances
 * with elapsed time rather than once per frame, so spin() resets the step clock before drawing
 * resumes, and each draw while spinning schedules the next redraw itself.
 */
package com.albetec.app.tools.customui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.albetec.app.R;

/**
 * Indicateur de chargement : un anneau (rim) sur lequel tourne une barre, avec un texte
 * facultatif au centre. Les attributs du styleable ProgressWheel règlent couleurs, épaisseurs,
 * rayon maximal, longueur de la barre (en degrés) et vitesse (degrés par pas, millisecondes entre
 * deux pas).
 */
public class ProgressWheel extends View {

	private String text;
	private int textColor = 0xFF000000;
	private float textSize;
	private int barColor = 0xFF8ABD00;
	private int rimColor = 0x338ABD00;
	private float rimWidth;
	private int spinSpeed = 10;
	private int delayMillis = 16;
	private int circleColor = 0x00000000;
	/**
	 * -1 means no maximum radius: onMeasure then asks for 48dp, and onSizeChanged uses all the
	 * room available.
	 */
	private float radius = -1;
	private float barWidth;
	private int barLength = 90;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF circleBounds = new RectF();

	private boolean spinning = false;
	// Angle de départ de la barre et instant du dernier pas
	private float angle = 0;
	/**
	 * Uptime of the last whole step; time left over that does not make a full step carries over to
	 * the next draw.
	 */
	private long lastStep;

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Defaults are in pixels scaled by density, for example 14 × 2.0 = 28px text at density 2,
		// and are kept unless an attribute overrides them.
		float density = getResources().getDisplayMetrics().density;
		textSize = 14 * density;
		rimWidth = 4 * density;
		barWidth = 4 * density;

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressWheel);
		text = a.getString(R.styleable.ProgressWheel_text);
		textColor = a.getColor(R.styleable.ProgressWheel_textColor, textColor);
		textSize = a.getDimension(R.styleable.ProgressWheel_textSize, textSize);
		barColor = a.getColor(R.styleable.ProgressWheel_barColor, barColor);
		rimColor = a.getColor(R.styleable.ProgressWheel_rimColor, rimColor);
		rimWidth = a.getDimension(R.styleable.ProgressWheel_rimWidth, rimWidth);
		spinSpeed = a.getInt(R.styleable.ProgressWheel_spinSpeed, spinSpeed);
		// Kept at 1 or more because onDraw divides the elapsed time by it.
		delayMillis = Math.max(1, a.getInt(R.styleable.ProgressWheel_delayMillis, delayMillis));
		circleColor = a.getColor(R.styleable.ProgressWheel_circleColor, circleColor);
		radius = a.getDimension(R.styleable.ProgressWheel_radiusL, radius);
		barWidth = a.getDimension(R.styleable.ProgressWheel_barWidth, barWidth);
		barLength = a.getInt(R.styleable.ProgressWheel_barLength, barLength);
		a.recycle();

		barPaint.setColor(barColor);
		barPaint.setStyle(Style.STROKE);
		barPaint.setStrokeWidth(barWidth);
		barPaint.setStrokeCap(Paint.Cap.ROUND);
		rimPaint.setColor(rimColor);
		rimPaint.setStyle(Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);
		circlePaint.setColor(circleColor);
		circlePaint.setStyle(Style.FILL);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/** Fait tourner la barre jusqu'à stopSpinning(). */
	public void spin() {
		if (!spinning) {
			spinning = true;
			// The clock restarts here, otherwise the first draw would count all the time since the
			// last stop as steps; the guard keeps repeated calls from resetting it.
			lastStep = SystemClock.uptimeMillis();
			invalidate();
		}
	}

	/** Arrête la barre (elle n'est plus dessinée). */
	public void stopSpinning() {
		spinning = false;
		angle = 0;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// The stroke width is added to the diameter because half of it lies outside the radius on
		// each side: a radius of 20px with 4px strokes asks for 44px, plus padding.
		int wanted = (int) (radius > 0 ? 2 * radius + Math.max(rimWidth, barWidth) : 48 * density);
		setMeasuredDimension(resolveSize(wanted + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(wanted + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		float stroke = Math.max(rimWidth, barWidth);
		float availableW = w - getPaddingLeft() - getPaddingRight();
		float availableH = h - getPaddingTop() - getPaddingBottom();
		// The stroke is subtracted so it stays inside the view: with 100×80 available and a 4px
		// stroke, r = (80 - 4) / 2 = 38, capped by radius when one is set.
		float r = (Math.min(availableW, availableH) - stroke) / 2f;
		if (radius > 0)
			r = Math.min(r, radius);
		float cx = getPaddingLeft() + availableW / 2f;
		float cy = getPaddingTop() + availableH / 2f;
		circleBounds.set(cx - r, cy - r, cx + r, cy + r);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// When the padding leaves no room, r is zero or negative and the bounds have no positive
		// width, so nothing is drawn.
		if (circleBounds.width() <= 0)
			return;
		// The fill stops at the inner edge of the thicker of the two strokes.
		float inner = circleBounds.width() / 2f - Math.max(rimWidth, barWidth) / 2f;
		if (inner > 0)
			canvas.drawCircle(circleBounds.centerX(), circleBounds.centerY(), inner, circlePaint);
		canvas.drawArc(circleBounds, 0, 360, false, rimPaint);
		if (spinning) {
			// La barre avance de spinSpeed degrés toutes les delayMillis ms
			long now = SystemClock.uptimeMillis();
			// With delayMillis 16 and 40ms elapsed, steps = 2, so the angle moves 2 × spinSpeed
			// degrees and lastStep moves 32ms, leaving 8ms for the next draw.
			long steps = (now - lastStep) / delayMillis;
			if (steps > 0) {
				angle = (angle + steps * spinSpeed) % 360;
				lastStep += steps * delayMillis;
			}
			// The -90 puts the start of the bar at the top, since drawArc counts 0 degrees from
			// three o'clock.
			canvas.drawArc(circleBounds, angle - 90, barLength, false, barPaint);
			postInvalidateDelayed(delayMillis);
		}
		if (text != null) {
			// The baseline is shifted by half of ascent plus descent so the text is centred
			// vertically on the ring.
			float y = circleBounds.centerY() - (textPaint.descent() + textPaint.ascent()) / 2f;
			canvas.drawText(text, circleBounds.centerX(), y, textPaint);
		}
	}
}
