/*
 * Draws a rounded, tinted text badge over another view by wrapping that view. The constructor
 * styles the text, hides it and calls applyTo. applyTo puts a FrameLayout in the target's slot in
 * its parent and adds the target and then the badge to it, so the badge draws on top.
 * badgeLayoutParams maps a position constant to gravity and margins, and setBadgePosition
 * reapplies them once the badge is in a frame.
 */
package com.galrebex.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small text badge ("New!") drawn over a target view. The target is wrapped in a FrameLayout
 * that takes its place in its parent; the badge sits in that frame above it. Hidden until show().
 */
public class BadgeView extends TextView {

	public static final int POSITION_TOP_LEFT = 1;
	public static final int POSITION_TOP_RIGHT = 2;
	public static final int POSITION_BOTTOM_LEFT = 3;
	public static final int POSITION_BOTTOM_RIGHT = 4;
	public static final int POSITION_CENTER = 5;

	private static final int DEFAULT_MARGIN_DIP = 5;
	private static final int DEFAULT_LR_PADDING_DIP = 5;
	private static final int DEFAULT_CORNER_RADIUS_DIP = 8;
	/**
	 * #CCFF0000 is red at alpha 0xCC, about 80% opaque.
	 */
	private static final int DEFAULT_BADGE_COLOR = Color.parseColor("#CCFF0000");
	private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

	private View target;
	private int badgePosition = POSITION_TOP_RIGHT;
	private int badgeMargin;
	private int badgeColor = DEFAULT_BADGE_COLOR;

	public BadgeView(Context context, View target) {
		super(context);
		this.target = target;

		badgeMargin = dipToPixels(DEFAULT_MARGIN_DIP);
		int paddingPixels = dipToPixels(DEFAULT_LR_PADDING_DIP);
		setPadding(paddingPixels, 0, paddingPixels, 0);
		setTypeface(Typeface.DEFAULT_BOLD);
		setTextColor(DEFAULT_TEXT_COLOR);
		setGravity(Gravity.CENTER);
		setBadgeBackgroundColor(DEFAULT_BADGE_COLOR);
		// GONE rather than INVISIBLE, so the hidden badge also takes no room in the frame.
		setVisibility(View.GONE);

		if (target != null) {
			applyTo(target);
		}
	}

	private void applyTo(View target) {
		// A target that is not yet in a ViewGroup is left alone, and the badge is never attached.
		if (!(target.getParent() instanceof ViewGroup)) {
			return;
		}
		ViewGroup parent = (ViewGroup) target.getParent();
		ViewGroup.LayoutParams lp = target.getLayoutParams();
		// The index is read before removal, so the frame lands in the target's exact slot and
		// sibling order is kept.
		int index = parent.indexOfChild(target);
		parent.removeView(target);

		FrameLayout container = new FrameLayout(getContext());
		if (lp != null) {
			// The frame gets the target's own params object, so the parent's weights, margins or
			// rules now apply to the frame.
			parent.addView(container, index, lp);
			// the frame takes the target's size; the target fills it unless it wraps its content
			int width = lp.width == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT
					: ViewGroup.LayoutParams.MATCH_PARENT;
			int height = lp.height == ViewGroup.LayoutParams.WRAP_CONTENT ? ViewGroup.LayoutParams.WRAP_CONTENT
					: ViewGroup.LayoutParams.MATCH_PARENT;
			// For example, a target with a fixed width of 120 px gets MATCH_PARENT and fills the
			// 120 px frame, while a wrap_content target stays wrap_content.
			container.addView(target, new FrameLayout.LayoutParams(width, height));
		} else {
			parent.addView(container, index);
			container.addView(target);
		}
		// Added last so it draws above the target.
		container.addView(this, badgeLayoutParams());
		parent.invalidate();
	}

	private FrameLayout.LayoutParams badgeLayoutParams() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		switch (badgePosition) {
		case POSITION_TOP_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.setMargins(badgeMargin, badgeMargin, 0, 0);
			break;
		case POSITION_BOTTOM_LEFT:
			lp.gravity = Gravity.LEFT | Gravity.BOTTOM;
			lp.setMargins(badgeMargin, 0, 0, badgeMargin);
			break;
		case POSITION_BOTTOM_RIGHT:
			lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			lp.setMargins(0, 0, badgeMargin, badgeMargin);
			break;
		case POSITION_CENTER:
			lp.gravity = Gravity.CENTER;
			lp.setMargins(0, 0, 0, 0);
			break;
		case POSITION_TOP_RIGHT:
		default:
			lp.gravity = Gravity.RIGHT | Gravity.TOP;
			// Any unknown position value also lands here and gets top-right.
			lp.setMargins(0, badgeMargin, badgeMargin, 0);
			break;
		}
		return lp;
	}

	public void show() {
		setVisibility(View.VISIBLE);
	}

	public void hide() {
		setVisibility(View.GONE);
	}

	public View getTarget() {
		return target;
	}

	public int getBadgePosition() {
		return badgePosition;
	}

	public void setBadgePosition(int layoutPosition) {
		this.badgePosition = layoutPosition;
		// While the badge is not in a frame (no target, or a target without a parent), only the
		// field changes.
		if (getParent() instanceof FrameLayout) {
			setLayoutParams(badgeLayoutParams());
		}
	}

	public int getBadgeBackgroundColor() {
		return badgeColor;
	}

	public void setBadgeBackgroundColor(int badgeColor) {
		this.badgeColor = badgeColor;
		// 8 dip at density 2.0 is 16 px. The array gives two radii per corner, so all four corners
		// are rounded alike.
		float r = dipToPixels(DEFAULT_CORNER_RADIUS_DIP);
		float[] outerR = new float[] { r, r, r, r, r, r, r, r };
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(outerR, null, null));
		drawable.getPaint().setColor(badgeColor);
		setBackgroundDrawable(drawable);
	}

	private int dipToPixels(int dip) {
		// The cast truncates: 5 dip at density 1.5 is 7.5 px and becomes 7.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
				getResources().getDisplayMetrics());
	}
}
