/*
 * Draws the auto-resizing text with an emboss effect. Each constructor moves the view to a
 * software layer on API 11 and up, and onDraw then puts an emboss mask filter on the text paint
 * before the parent class draws.
 */
package velravan.alexey.knives;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.EmbossMaskFilter;
import android.util.AttributeSet;
import android.view.View;

public class ReliefTextView extends  AutoResizeTextView{

	@SuppressLint("NewApi")
	public ReliefTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// setLayerType appeared in API 11, so older devices skip both the layer change and the
		// emboss filter and draw plain text.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			honeyComb = true;
		if(honeyComb)
			   setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@SuppressLint("NewApi")
	public ReliefTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			honeyComb = true;
		if(honeyComb)
			   setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@SuppressLint("NewApi")
	public ReliefTextView(Context context) {
		super(context);
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			honeyComb = true;
		if(honeyComb)
			   setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	boolean honeyComb;
	/**
	 * The light direction is {0.5, 0.8, 1}, with ambient 0.8, specular 3 and blur radius 1.
	 */
	EmbossMaskFilter filter = new EmbossMaskFilter(new float[] {0.5f, 0.8f, 1}, 0.8f, 3, 1);
	BlurMaskFilter blur = new BlurMaskFilter(5, BlurMaskFilter.Blur.NORMAL);
	@Override
	protected void onDraw(Canvas canvas) {
		if(honeyComb)
			getPaint().setMaskFilter(filter);
		super.onDraw(canvas);

	}

}
