package velravan.alexey.knives;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * Text view that sets its text to the largest size at which the text fits the view's width and
 * height; it resizes whenever its size or its text changes.
 */
public class AutoResizeTextView extends TextView {

	public AutoResizeTextView(Context context) {
		super(context);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w, h);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	/**
	 * Binary search over pixel sizes: a size fits when every word fits the width on its own and
	 * the wrapped text fits the height.
	 */
	private void resizeText(int width, int height) {
		int textWidth = width - getCompoundPaddingLeft() - getCompoundPaddingRight();
		int textHeight = height - getCompoundPaddingTop() - getCompoundPaddingBottom();
		CharSequence text = getText();
		// Before layout the size is zero, and there is nothing to fit.
		if (textWidth <= 0 || textHeight <= 0 || text.length() == 0)
			return;
		// A copy, so trying sizes leaves the view's own paint unchanged.
		TextPaint paint = new TextPaint(getPaint());
		int low = 1;
		int high = textHeight;
		while (low < high) {
			// Rounds up so that low = mid always moves. With low 4 and high 5, rounding down gives
			// mid 4 and the loop never ends.
			int mid = (low + high + 1) / 2;
			paint.setTextSize(mid);
			if (fits(text, paint, textWidth, textHeight))
				low = mid;
			else
				high = mid - 1;
		}
		// When not even size 1 fits, low stays 1.
		setTextSize(TypedValue.COMPLEX_UNIT_PX, low);
	}

	private boolean fits(CharSequence text, TextPaint paint, int textWidth, int textHeight) {
		// StaticLayout would break an overlong word inside it and could still pass the height
		// check.
		for (String word : text.toString().split("\\s+")) {
			if (paint.measureText(word) > textWidth)
				return false;
		}
		StaticLayout layout = new StaticLayout(text, paint, textWidth, Layout.Alignment.ALIGN_NORMAL,
				getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
		return layout.getHeight() <= textHeight;
	}
}
