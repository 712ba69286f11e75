/*
 * Draws a span of text in a font from the app's assets, sharing one Typeface per asset name
 * through a static cache guarded by its own lock.
 */
package com.belvivik.ui.util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import java.util.HashMap;
import java.util.Map;

/**
 * Draws text in a font loaded from the app's assets. Each font is loaded once and kept.
 */
public class TypefaceSpan extends MetricAffectingSpan {

	private static final Map<String, Typeface> sTypefaceCache = new HashMap<String, Typeface>();

	private Typeface mTypeface;

	public TypefaceSpan(Context context, String fontAssetName) {
		synchronized (sTypefaceCache) {
			mTypeface = sTypefaceCache.get(fontAssetName);
			if (mTypeface == null) {
				// The font is created only on the first request for a name; later spans with the
				// same name get the cached instance.
				mTypeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), fontAssetName);
				sTypefaceCache.put(fontAssetName, mTypeface);
			}
		}
	}

	@Override
	public void updateMeasureState(TextPaint p) {
		// Measuring and drawing set the same typeface and subpixel flag, so the widths measured
		// here match the glyphs that are drawn.
		p.setTypeface(mTypeface);
		p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}

	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setTypeface(mTypeface);
		tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
	}
}
