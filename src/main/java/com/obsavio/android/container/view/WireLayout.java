/*
 * Positions children by RelativeLayout-style rules plus absolute x/y slots, storing each child's
 * resolved edges in its LayoutParams rather than in the container. onMeasure drives everything:
 * for each visible child in index order it resets the edges, resolves them from rules
 * (applyRules), measures the child within them (measureChild via getChildMeasureSpec), and fills
 * missing edges from the measured size (applyMeasuredPosition). An optional baseline pass,
 * container sizing and a gravity shift follow. onLayout only copies the stored edges, so it
 * depends on onMeasure having run first. Anchor lookups go through findRuleView, which skips gone
 * views.
 */
package com.obsavio.android.container.view;

import static android.widget.RelativeLayout.ABOVE;
import static android.widget.RelativeLayout.ALIGN_BASELINE;
import static android.widget.RelativeLayout.ALIGN_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_BOTTOM;
import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.ALIGN_PARENT_TOP;
import static android.widget.RelativeLayout.ALIGN_RIGHT;
import static android.widget.RelativeLayout.ALIGN_TOP;
import static android.widget.RelativeLayout.BELOW;
import static android.widget.RelativeLayout.CENTER_HORIZONTAL;
import static android.widget.RelativeLayout.CENTER_IN_PARENT;
import static android.widget.RelativeLayout.CENTER_VERTICAL;
import static android.widget.RelativeLayout.LEFT_OF;
import static android.widget.RelativeLayout.RIGHT_OF;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.obsavio.android.container.WireContainer;
import com.obsavio.android.container.WireImage;

import app.util2.Logger;

import app.wire.AppConfig;

/**
 * Custom layout classes tend to do computations on their children and keep the
 * coordinates around for output afterwards.
 * <p/>
 * Basically, no position values should be in this class that are coordinates.
 * <br/>
 * They should always be included in the LayoutParams.
 * <p/>
 * Rule slots 0-15 follow the RelativeLayout rule indices; slot 16 is the height
 * percentage, 17 the width percentage, 18 the absolute x and 19 the absolute y.
 */
@SuppressWarnings("unused")
@RemoteViews.RemoteView
public class WireLayout extends ViewGroup {

	/**
	 * Chosen only during onMeasure's baseline pass; stays null when no child has a baseline rule.
	 */
	private View baselineView = null;
	private boolean fitHeight;
	private boolean fitWidth;
	/**
	 * Read by onMeasure; with LEFT and TOP on both axes, no gravity shift is applied.
	 */
	private int gravity = Gravity.LEFT | Gravity.TOP;
	/**
	 * Cleared at the start of each measure and raised by applyRules for any child with an
	 * ALIGN_BASELINE rule.
	 */
	private boolean needsBaselineAlign;
	/**
	 * Both rects are reused across measures as input and output of Gravity.apply.
	 */
	private final Rect outRect = new Rect();
	private final Rect containerRect = new Rect();
	/**
	 * View id of a child exempt from the gravity shift; 0 means none.
	 */
	private int ignoreGravityId;
	private boolean clip;

	public WireLayout(Context context) {
		super(context);
	}

	@SuppressWarnings("NullableProblems")
	@Override
	public WireLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		// Only size and margins come from XML here; the rule slots start at 0, so such a child has
		// no rules until addRule is called.
		return new WireLayout.LayoutParams(getContext(), attrs);
	}

	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
		return new WireLayout.LayoutParams(params);
	}

	@Override
	public int getBaseline() {
		// Without any ALIGN_BASELINE rule, baselineView is null and this falls back to the
		// ViewGroup default.
		return (baselineView != null) ?
				baselineView.getBaseline() :
				super.getBaseline();
	}

	/**
	 * Coordinates come straight from the edges onMeasure stored in each child's params; l, t, r
	 * and b are not used.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int count = getChildCount();

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() != GONE) {
				WireLayout.LayoutParams params = (WireLayout.LayoutParams) child.getLayoutParams();
				// Place each child according to its absolute position
				child.layout(params.left, params.top, params.right, params.bottom);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// myWidth and myHeight stay -1 until the spec or the measured content fixes them; width
		// and height collect the largest child right and bottom edges.
		int myWidth = -1;
		int myHeight = -1;

		int width = 0;
		int height = 0;

		// Record our dimensions if they are known; -1 marks an unknown size
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		// An unspecified axis is passed on as -1 rather than a size; applyRules,
		// getChildMeasureSpec and the centering helpers treat -1 as unknown.
		if (widthMode == MeasureSpec.UNSPECIFIED) {
			widthSize = -1;
		}
		if (heightMode == MeasureSpec.UNSPECIFIED) {
			heightSize = -1;
		}
		if (widthMode == MeasureSpec.EXACTLY) {
			myWidth = width = widthSize;
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			myHeight = height = heightSize;
		}

		final int childCount = getChildCount();
		// Reset per pass, so a rule removed since the last measure no longer triggers baseline
		// alignment.
		needsBaselineAlign = false;
		baselineView = null;

		// Gravity triggers the offset pass only when an axis is something other than LEFT or TOP;
		// a masked value of 0, possible after setHorizontalGravity, counts as the default.
		boolean horizontal = ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT) &&
				((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != 0);
		boolean vertical = ((gravity & Gravity.VERTICAL_GRAVITY_MASK) != Gravity.TOP) &&
				((gravity & Gravity.VERTICAL_GRAVITY_MASK) != 0);
		// The exempt child is looked up only when gravity is active; with ignoreGravityId 0
		// nothing is exempt.
		View ignore = (!horizontal && !vertical) ? null :
				((ignoreGravityId != 0) ? findViewById(ignoreGravityId) :
						null);

		// Content bounds including margins, used to size the block that gravity moves; the start
		// values are the identities for min and max.
		int maxWidth = Integer.MIN_VALUE;
		int maxHeight = Integer.MIN_VALUE;
		int left = Integer.MAX_VALUE;
		int top = Integer.MAX_VALUE;

		// Resolve, measure and place each visible child
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			WireLayout.LayoutParams childParams = (WireLayout.LayoutParams) child.getLayoutParams();
			// Order matters: rules give the edges, the child is measured within them, then missing
			// edges come from the measured size. Anchors are read as they stand, so an anchor
			// later in index order contributes the edges from its previous pass, or 0 on the very
			// first.
			applyRules(child, childParams, widthSize, heightSize);
			measureChild(child, childParams, widthSize, heightSize);
			applyMeasuredPosition(child, childParams, widthSize, heightSize);

			if (widthMode != MeasureSpec.EXACTLY) {
				// Grow to the child's right edge.
				width = Math.max(width, childParams.right);
			}

			// Edges are absolute and already include the left and top padding, so the right or
			// bottom edge alone is the extent; only the end padding is added later.
			if (heightMode != MeasureSpec.EXACTLY) {
				height = Math.max(height, childParams.bottom);
			}

			// The exempt child counts toward the top-left bound only when vertical gravity is
			// active, and toward the bottom-right bound only when horizontal gravity is active.
			if ((child != ignore) || vertical) {
				left = Math.min(left, childParams.left - childParams.leftMargin);
				top = Math.min(top, childParams.top - childParams.topMargin);
			}

			if ((child != ignore) || horizontal) {
				maxWidth = Math.max(maxWidth, childParams.right + childParams.rightMargin);
				maxHeight = Math.max(maxHeight, childParams.bottom + childParams.bottomMargin);
			}
		}

		/*
		 * Align the baseline if at least one rule specifies it.
		 */
		if (needsBaselineAlign) {
			// Baselines are only meaningful after every child is measured, so vertical shifts
			// happen here. The bounds are widened again to include the moved positions, and the
			// pre-shift positions remain part of them.
			for (int i = 0; i < childCount; i++) {
				View child = getChildAt(i);
				if (child.getVisibility() == GONE) {
					continue;
				}
				WireLayout.LayoutParams childParams = (WireLayout.LayoutParams) child.getLayoutParams();

				trackBaselineChild(child, childParams);

				if ((child != ignore) || vertical) {
					left = Math.min(left, childParams.left - childParams.leftMargin);
					top = Math.min(top, childParams.top - childParams.topMargin);
				}

				if ((child != ignore) || horizontal) {
					maxWidth = Math.max(maxWidth, childParams.right + childParams.rightMargin);
					maxHeight = Math.max(maxHeight, childParams.bottom + childParams.bottomMargin);
				}
			}
		}

		// Use measured dimensions if they haven't been set previously
		if (widthMode != MeasureSpec.EXACTLY) {
			// width is the rightmost edge, which already contains the left padding. Example: with
			// padding 8 on each side, a child ending at 108 gives 116. The layout's own width, the
			// minimum width and resolveSize against the spec are then applied.
			myWidth = width + getPaddingRight();
			if (getLayoutParams().width >= 0) {
				myWidth = Math.max(myWidth, getLayoutParams().width);
			}
			myWidth = Math.max(myWidth, getSuggestedMinimumWidth());
			myWidth = resolveSize(myWidth, widthMeasureSpec);
		}

		if (heightMode != MeasureSpec.EXACTLY) {
			myHeight = height + getPaddingBottom();
			if (getLayoutParams().height >= 0) {
				myHeight = Math.max(myHeight, getLayoutParams().height);
			}
			myHeight = Math.max(myHeight, getSuggestedMinimumHeight());
			myHeight = resolveSize(myHeight, heightMeasureSpec);
		}

		// Fit mode replaces the result with the largest of each child's declared height and its
		// bottom edge plus margin, over every child including gone ones, plus bottom padding. It
		// is not passed through resolveSize, so it can exceed the spec. A MATCH_PARENT or
		// WRAP_CONTENT height is negative and loses to the edge.
		if (fitHeight) {
			myHeight = 0;
			for (int xx = 0; xx < childCount; xx++) {
				View child = getChildAt(xx);
				WireLayout.LayoutParams childParams = (WireLayout.LayoutParams) child.getLayoutParams();
				myHeight = Math.max(myHeight, Math.max(childParams.height, childParams.bottom + childParams.bottomMargin));
			}
			myHeight += getPaddingBottom();
			myHeight = Math.max(myHeight, getSuggestedMinimumHeight());
		}

		// Width counterpart of the fit-height step above, with the same rules.
		if (fitWidth) {
			myWidth = 0;
			for (int xx = 0; xx < childCount; xx++) {
				View child = getChildAt(xx);
				WireLayout.LayoutParams childParams = (WireLayout.LayoutParams) child.getLayoutParams();
				myWidth = Math.max(myWidth, Math.max(childParams.width, childParams.right + childParams.rightMargin));
			}
			myWidth += getPaddingRight();
			myWidth = Math.max(myWidth, getSuggestedMinimumWidth());
		}

		// Gravity moves the whole content block as one piece inside the padded area. Example:
		// inner area 0..300, content from 10 to 110 (100 wide) with CENTER_HORIZONTAL;
		// Gravity.apply puts outRect.left at 100, so every child shifts right by 90.
		if (horizontal || vertical) {
			containerRect.set(getPaddingLeft(), getPaddingTop(), myWidth - getPaddingRight(), myHeight - getPaddingBottom());
			final int contentWidth = maxWidth - left;
			final int contentHeight = maxHeight - top;
			Gravity.apply(gravity, contentWidth, contentHeight, containerRect, outRect);
			final int horizontalOffset = outRect.left - left;
			final int verticalOffset = outRect.top - top;
			// The exempt child keeps its position, and gone children are skipped.
			if ((horizontalOffset != 0) || (verticalOffset != 0)) for (int j = 0; j < childCount; j++) {
				View child = getChildAt(j);
				if (child.getVisibility() != GONE && child != ignore) {
					WireLayout.LayoutParams childParams = (WireLayout.LayoutParams) child.getLayoutParams();
					childParams.left += horizontalOffset;
					childParams.right += horizontalOffset;
					childParams.top += verticalOffset;
					childParams.bottom += verticalOffset;
				}
			}
		}

		// Uses the possibly fitted sizes, so fit mode overrides what the spec allowed.
		setMeasuredDimension(myWidth, myHeight);

		// Logging only; it has no effect on the measured result.
		if (AppConfig.isDebugLayouts()) {
			if (this instanceof WireContainer) {
				String containerAnchor = ((WireContainer) this).getPath();
				Logger.verboseFormat("WireLayout", "Container %s measured out at %dw by %dh:  %s",
						containerAnchor,
						myWidth,
						myHeight,
						this);
			} else {
				Logger.verboseFormat("WireLayout", "View %s measured out at %dw x %dh.",
						this,
						myWidth,
						myHeight);
			}
		}
	}

	/////////////////
	// Measurement //
	/////////////////

	private int getChildMeasureSpec(int childStart, int childEnd, int childSize,
	                                int startMargin, int endMargin, int startPadding, int endPadding, int mySize) {

		// Space between the edges; an unresolved (-1) edge falls back to the padded parent edge.
		int childSpecSize = (childEnd == -1 ? mySize - endPadding - endMargin : childEnd)
				- (childStart == -1 ? startPadding + startMargin : childStart);

		// Builds the spec for one axis from the edges resolved so far. Example: parent 300,
		// padding 10 and margin 5 at each end, both edges -1: space = (300-10-5) - (10+5) = 270.
		// An explicit 400 becomes EXACTLY 270, and WRAP_CONTENT becomes AT_MOST 270. With an
		// unknown parent (-1) and an open end, the space comes out negative.
		int specMode = MeasureSpec.EXACTLY;

		if (childStart < 0 || childEnd < 0) {
			if (childSize >= 0) {
				// Explicit size, clamped to the space available.
				if (childSpecSize >= 0) {
					childSize = Math.min(childSpecSize, childSize);
				}
			} else if (childSize == LayoutParams.MATCH_PARENT) {
				childSize = childSpecSize;
			} else {
				// Any other size, or WRAP_CONTENT with negative space, is measured unconstrained
				// with size 0.
				specMode = MeasureSpec.UNSPECIFIED;
				if (childSize == LayoutParams.WRAP_CONTENT && childSpecSize >= 0) {
					// Wrap, but no larger than the space available.
					specMode = MeasureSpec.AT_MOST;
					childSize = childSpecSize;
				} else {
					childSize = 0;
				}
			}
		} else {
			// Both edges known: the child takes exactly the space between them.
			childSize = childSpecSize;
		}

		return MeasureSpec.makeMeasureSpec(childSize, specMode);
	}

	/**
	 * Turns the edges resolved from the rules and the child's measured size
	 * into absolute positions of the child.
	 *
	 * @param child       Child whose measured size is used.
	 * @param childParams Parameters to update.
	 * @param myWidth     Container width, or -1 if unknown.
	 * @param myHeight    Container height, or -1 if unknown.
	 */
	private void applyMeasuredPosition(View child, WireLayout.LayoutParams childParams, int myWidth, int myHeight) {
		int[] rules = childParams.getRules();
		// Negative edges are not yet resolved.

		// Only the right edge is known: derive the left from the measured width.
		if (childParams.left < 0 && childParams.right >= 0) {
			childParams.left = childParams.right - child.getMeasuredWidth();
		}
		// Other way around also.
		else if (childParams.left >= 0 && childParams.right < 0) {
			childParams.right = childParams.left + child.getMeasuredWidth();
		} else if (childParams.left < 0 && childParams.right < 0) {
			// Neither edge known: center, keep the absolute x or start at the left padding.
			if (rules[CENTER_IN_PARENT] != 0 || rules[CENTER_HORIZONTAL] != 0) {
				centerHorizontally(child, childParams, myWidth);
			} else if (rules[18] != 0) {
				childParams.right = childParams.left + child.getMeasuredWidth();
			} else {
				// Default: start at the padded left edge plus the margin.
				childParams.left = getPaddingLeft() + childParams.leftMargin;
				childParams.right = childParams.left + child.getMeasuredWidth();
			}
		}

		// Same as above but for y and its quadrant rules.
		if (childParams.top < 0 && childParams.bottom >= 0) {
			childParams.top = childParams.bottom - child.getMeasuredHeight();
		} else if (childParams.top >= 0 && childParams.bottom < 0) {
			childParams.bottom = childParams.top + child.getMeasuredHeight();
		} else if (childParams.top < 0 && childParams.bottom < 0) {
			if (rules[CENTER_IN_PARENT] != 0 || rules[CENTER_VERTICAL] != 0) {
				centerVertically(child, childParams, myHeight);
			} else {
				// Only an exact -1 is replaced, so an edge resolved to some other negative value
				// is kept.
				if (childParams.top == -1) childParams.top = getPaddingTop() + childParams.topMargin;
				if (childParams.bottom == -1) childParams.bottom = childParams.top + child.getMeasuredHeight();
			}
		}
	}

	private void trackBaselineChild(View child, WireLayout.LayoutParams childParams) {
		int[] rules = childParams.getRules();
		// Aligns this child's baseline with its ALIGN_BASELINE anchor and keeps its height.
		// Example: anchor top 20 with baseline 14 and child baseline 10 give a child top of
		// 20+14-10 = 24. A child without a baseline (-1) puts its top on the anchor's baseline.
		int anchorBase = getRuleBaseline(rules, ALIGN_BASELINE);

		// Having a baseline rule to an anchor container positioned by other rules
		if (anchorBase != -1) {
			WireLayout.LayoutParams params = getRuleParams(rules, ALIGN_BASELINE);
			if (params != null) {
				int anchorTop = params.top + anchorBase;
				int childBase = child.getBaseline();
				if (childBase != -1) {
					anchorTop -= childBase;
				}
				int height = childParams.bottom - childParams.top;
				childParams.top = anchorTop;
				childParams.bottom = childParams.top + height;
			}
		}

		// The top-most, then left-most child provides this layout's baseline.
		if (baselineView == null) {
			baselineView = child;
		} else {
			WireLayout.LayoutParams lp = (WireLayout.LayoutParams) baselineView.getLayoutParams();
			if (childParams.top < lp.top || (childParams.top == lp.top && childParams.left < lp.left)) {
				baselineView = child;
			}
		}
	}

	/**
	 * Resolves as many edges as the rules allow, leaving -1 for the rest. Later rules on an axis
	 * overwrite earlier ones, so ALIGN_LEFT beats RIGHT_OF and ALIGN_PARENT_LEFT beats both; the
	 * same holds for the right, top and bottom edges.
	 */
	private void applyRules(View anchor, WireLayout.LayoutParams anchorParams, int myWidth, int myHeight) {
		int[] rules = anchorParams.getRules();

		// -1 marks an edge not yet resolved
		anchorParams.left = -1;
		anchorParams.right = -1;
		anchorParams.top = -1;
		anchorParams.bottom = -1;

		// Absolute x,y position?
		if (rules[18] == -1) {
			// Slot 18 turns on absolute x only when it holds -1, the value removeRule stores; absX
			// is measured from the left padding.
			anchorParams.left = getPaddingLeft() + anchorParams.absX;
			anchorParams.right = anchorParams.left + anchorParams.width;
		}

		if (rules[19] == -1) {
			anchorParams.top = getPaddingTop() + anchorParams.absY;
			anchorParams.bottom = anchorParams.top + anchorParams.height;
		}

		// Resolve the horizontal edges
		WireLayout.LayoutParams anchorLayoutParams = getRuleParams(rules, LEFT_OF);
		// LEFT_OF ends this child before the anchor, separated by both margins. Example: anchor
		// left 100 with margin 4 and own right margin 6 give a right edge of 90.
		if (anchorLayoutParams != null) {
			anchorParams.right = anchorLayoutParams.left - (anchorLayoutParams.leftMargin +
					anchorParams.rightMargin);
		} else if (anchorParams.parentDependent &&
				rules[LEFT_OF] != 0) {
			// With parentDependent and no usable anchor, the parent's inner right edge stands in,
			// which needs a known width.
			if (myWidth >= 0) {
				anchorParams.right = myWidth - getPaddingRight() -
						anchorParams.rightMargin;
			} else {
				Logger.warn("WireLayout", "This isn't supposed to happen:  This container has width of zero: " + this);
			}
		}

		// Mirror of LEFT_OF: start after the anchor's right edge plus both margins; without an
		// anchor, fall back to the padded left edge.
		anchorLayoutParams = getRuleParams(rules, RIGHT_OF);
		if (anchorLayoutParams != null) {
			anchorParams.left = anchorLayoutParams.right + (anchorLayoutParams.rightMargin +
					anchorParams.leftMargin);
		} else if (anchorParams.parentDependent &&
				rules[RIGHT_OF] != 0) {
			anchorParams.left = getPaddingLeft() + anchorParams.leftMargin;
		}

		anchorLayoutParams = getRuleParams(rules, ALIGN_LEFT);
		if (anchorLayoutParams != null) {
			anchorParams.left = anchorLayoutParams.left + anchorParams.leftMargin;
		} else if (anchorParams.parentDependent && rules[ALIGN_LEFT] != 0) {
			anchorParams.left = getPaddingLeft() + anchorParams.leftMargin;
		}

		anchorLayoutParams = getRuleParams(rules, ALIGN_RIGHT);
		if (anchorLayoutParams != null) {
			anchorParams.right = anchorLayoutParams.right - anchorParams.rightMargin;
		} else if (anchorParams.parentDependent &&
				rules[ALIGN_RIGHT] != 0) {
			if (myWidth >= 0) {
				anchorParams.right = myWidth - getPaddingRight() -
						anchorParams.rightMargin;
			} else {
				Logger.warn("WireLayout", "This isn't supposed to happen:  This container has width of zero: " + this);
			}
		}

		// Parent alignment comes after the anchor rules and overrides them.
		if (rules[ALIGN_PARENT_LEFT] != 0) {
			anchorParams.left = getPaddingLeft() + anchorParams.leftMargin;
		}

		if (rules[ALIGN_PARENT_RIGHT] != 0) {
			if (myWidth >= 0) {
				anchorParams.right = myWidth - getPaddingRight() -
						anchorParams.rightMargin;
			} else {
				Logger.warn("WireLayout", "This isn't supposed to happen:  This container has width of zero: " + this);
			}
		}

		anchorLayoutParams = getRuleParams(rules, ABOVE);
		if (anchorLayoutParams != null) {
			anchorParams.bottom = anchorLayoutParams.top - (anchorLayoutParams.topMargin +
					anchorParams.bottomMargin);
		} else if (anchorParams.parentDependent &&
				rules[ABOVE] != 0) {
			if (myHeight >= 0) {
				anchorParams.bottom = myHeight - getPaddingBottom() -
						anchorParams.bottomMargin;
			} else {
				Logger.warn("WireLayout", "This isn't supposed to happen:  This container has height of zero: " + this);
			}
		}

		anchorLayoutParams = getRuleParams(rules, BELOW);
		if (anchorLayoutParams != null) {
			anchorParams.top = anchorLayoutParams.bottom + (anchorLayoutParams.bottomMargin
					+ anchorParams.topMargin);

			// BELOW also fixes the bottom from a positive declared height; ABOVE has no such step.
			if (anchorParams.height > 0) {
				anchorParams.bottom = anchorParams.top + anchorParams.height;
			}
		} else if (anchorParams.parentDependent &&
				rules[BELOW] != 0) {
			anchorParams.top = getPaddingTop() + anchorParams.topMargin;
		}

		anchorLayoutParams = getRuleParams(rules, ALIGN_TOP);
		if (anchorLayoutParams != null) {
			anchorParams.top = anchorLayoutParams.top + anchorParams.topMargin;
		} else if (anchorParams.parentDependent &&
				rules[ALIGN_TOP] != 0) {
			anchorParams.top = getPaddingTop() + anchorParams.topMargin;
		}

		anchorLayoutParams = getRuleParams(rules, ALIGN_BOTTOM);
		if (anchorLayoutParams != null) {
			anchorParams.bottom = anchorLayoutParams.bottom - anchorParams.bottomMargin;
		} else if (anchorParams.parentDependent &&
				rules[ALIGN_BOTTOM] != 0) {
			if (myHeight >= 0) {
				anchorParams.bottom = myHeight - getPaddingBottom() -
						anchorParams.bottomMargin;
			} else {
				Logger.warn("WireLayout", "This isn't supposed to happen:  This container has height of zero: " + this);
			}
		}

		if (rules[ALIGN_PARENT_TOP] != 0) {
			anchorParams.top = getPaddingTop() + anchorParams.topMargin;
		}

		if (rules[ALIGN_PARENT_BOTTOM] != 0) {
			if (myHeight >= 0) {
				anchorParams.bottom = myHeight - getPaddingBottom() -
						anchorParams.bottomMargin;
			} else {
				Logger.warn("WireLayout", "This isn't supposed to happen:  This container has height of zero: " + this);
			}
		}

		// Only flags the pass; the shift itself happens in trackBaselineChild once all children
		// are measured.
		if (rules[ALIGN_BASELINE] != 0) {
			needsBaselineAlign = true;
		}
	}

	/**
	 * Centers within the full width, ignoring padding and margins. Example: width 300 and child
	 * 100 give left 100 and right 200. An unknown width (-1) starts the child at 0.
	 */
	private void centerHorizontally(View child, WireLayout.LayoutParams childParams, int myWidth) {
		int bump = (myWidth - child.getMeasuredWidth()) / 2;
		if (myWidth == -1) {
			childParams.left = 0;
			childParams.right = child.getMeasuredWidth();
		} else {
			childParams.left = bump;
			childParams.right = bump + child.getMeasuredWidth();
		}
	}

	/**
	 * Same as centerHorizontally for y; an unknown height puts the child at top 0.
	 */
	private void centerVertically(View child, LayoutParams childParams, int myHeight) {
		int bump = (myHeight == -1) ? 0 : (myHeight - child.getMeasuredHeight()) / 2;
		childParams.top = bump;
		childParams.bottom = bump + child.getMeasuredHeight();
	}

	protected boolean isFitHeight() {
		return fitHeight;
	}

	protected boolean isFitWidth() {
		return fitWidth;
	}

	////////////
	// Helper //
	////////////

	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		// Returning false makes ViewGroup convert foreign params through generateLayoutParams, so
		// the casts in onMeasure and onLayout hold for added children.
		return p instanceof WireLayout.LayoutParams;
	}

	/**
	 * No relayout is requested here; measureChild reads the flag at the next measure.
	 */
	public void setClip(boolean clip) {
		this.clip = clip;
	}

	/**
	 * No relayout is requested here either; the fitted size applies at the next measure.
	 */
	public void setFitHeight(boolean fitHeight) {
		this.fitHeight = fitHeight;
	}

	public void setFitWidth(boolean fitWidth) {
		this.fitWidth = fitWidth;
	}

	/**
	 * A missing axis is filled with LEFT or TOP, and a relayout is requested only when the value
	 * changes.
	 */
	public void setGravity(int gravity) {
		if (this.gravity != gravity) {
			if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.LEFT;
			}

			if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == 0) {
				gravity |= Gravity.TOP;
			}

			this.gravity = gravity;
			requestLayout();
		}
	}

	/**
	 * Replaces only the horizontal bits. Unlike setGravity, a zero part is stored as is, and
	 * onMeasure treats it like LEFT.
	 */
	public void setHorizontalGravity(int horizontalGravity) {
		final int gravity = horizontalGravity & Gravity.HORIZONTAL_GRAVITY_MASK;
		if ((this.gravity & Gravity.HORIZONTAL_GRAVITY_MASK) != gravity) {
			this.gravity = (this.gravity & ~Gravity.HORIZONTAL_GRAVITY_MASK) | gravity;
			requestLayout();
		}
	}

	/**
	 * The id is resolved in onMeasure, and no relayout is requested.
	 */
	public void setIgnoreGravity(int viewId) {
		ignoreGravityId = viewId;
	}

	/**
	 * Vertical counterpart of setHorizontalGravity; a zero part behaves like TOP.
	 */
	public void setVerticalGravity(int verticalGravity) {
		final int gravity = verticalGravity & Gravity.VERTICAL_GRAVITY_MASK;
		if ((this.gravity & Gravity.VERTICAL_GRAVITY_MASK) != gravity) {
			this.gravity = (this.gravity & ~Gravity.VERTICAL_GRAVITY_MASK) | gravity;
			requestLayout();
		}
	}

	///////////////
	// Rest code //
	///////////////

	private int getRuleBaseline(int[] rules, int rule) {
		// Returns -1 both when there is no anchor and when the anchor has no baseline, so callers
		// cannot tell the two apart.
		View ruleView = findRuleView(rules, rule);
		if (ruleView != null) {
			return ruleView.getBaseline();
		}
		return -1;
	}

	private WireLayout.LayoutParams getRuleParams(int[] rules, int rule) {
		View ruleView = findRuleView(rules, rule);
		// An anchor whose params are of another type is treated as missing, which lets the
		// parentDependent fallbacks apply.
		if (ruleView != null && ruleView.getLayoutParams() instanceof LayoutParams) {
			return (WireLayout.LayoutParams) ruleView.getLayoutParams();
		}
		return null;
	}

	private void measureChild(View child, WireLayout.LayoutParams params, int myWidth, int myHeight) {
		// With clip on, the declared size replaces the container size as the available space,
		// except for a WireImage in contain mode. A MATCH_PARENT or WRAP_CONTENT size then arrives
		// as -1 or -2.
		boolean contain = child instanceof WireImage && ((WireImage) child).isContain();

		// Override child suggested sizes if they want to clip them
		if (this.clip && !contain) {
			myWidth = params.width;
			myHeight = params.height;
		}

		int childWidthMeasureSpec = getChildMeasureSpec(params.left, params.right, params.width,
				params.leftMargin, params.rightMargin,
				getPaddingLeft(), getPaddingRight(),
				myWidth);

		int childHeightMeasureSpec = getChildMeasureSpec(params.top, params.bottom, params.height,
				params.topMargin, params.bottomMargin,
				getPaddingTop(), getPaddingBottom(),
				myHeight);

		child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
	}

	/**
	 * Resolves a rule slot to a sibling view and skips gone views by following each gone view's
	 * own rule in the same slot. So if A is below a gone B, and B is below C, A is placed below C.
	 * Id 0 means no rule.
	 */
	private View findRuleView(int[] rules, int ruleIdentifier) {
		int id = rules[ruleIdentifier];
		if (id != 0) {
			View rcl = findViewById(id);
			if (rcl == null) {
				return null;
			}
			// Follow the same rule through gone views
			while (rcl.getVisibility() == GONE) {
				// Each gone view in the chain must carry this class's params for the cast to
				// succeed.
				rcl = findViewById(((WireLayout.LayoutParams) rcl.getLayoutParams()).getRules()[ruleIdentifier]);
				if (rcl == null) {
					return null;
				}
			}
			return rcl;
		}
		return null;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		// Children added without params wrap their content and have no rules.
		return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Holds margins, the 20 rule slots and the edges this layout computes; edges start at 0 and
	 * are rewritten on every measure.
	 */
	public static class LayoutParams extends MarginLayoutParams {

		/**
		 * When an anchor rule names no usable view, the matching parent edge is used instead of
		 * leaving the edge open.
		 */
		public boolean parentDependent;
		public boolean allowOverlap = false;
		public boolean fixedToParent = false;
		/**
		 * Offsets from the padded top-left corner, read when slot 18 or 19 holds -1.
		 */
		public int absX = -1, absY = -1;
		/**
		 * Absolute edges in the parent's coordinates, -1 while unresolved during measure.
		 */
		private int left, top, right, bottom;
		/**
		 * Rules that control layout.
		 */
		private final int[] rules = new int[20];

		public LayoutParams(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public LayoutParams(int w, int h) {
			super(w, h);
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
		}

		/**
		 * For anchor rules the value is a sibling view id; for the others any nonzero value
		 * switches the rule on.
		 */
		public void addRule(int rule, int value) {
			rules[rule] = value;
		}

		/**
		 * Returns an empty string for an unset slot, so toString lists only active rules.
		 */
		private String formatRule(int index, String prefix) {
			int ruleValue = rules[index];
			return (ruleValue == 0) ?
					"" :
					String.format("%s(%d) ", prefix, ruleValue);
		}

		public int getLeft() {
			return left;
		}

		public int getTop() {
			return top;
		}

		/**
		 * Returns the live array, so changes made through it take effect at the next measure.
		 */
		public int[] getRules() {
			return rules;
		}

		public void removeRule(int rule) {
			// Stores -1; the checks in this class test for nonzero, so -1 counts as set, and in
			// slots 18 and 19 it turns on absolute x or y.
			rules[rule] = -1;
		}

		@Override
		public String toString() {
			// Debug form used in the layout log output, showing edges, size, absolute offsets and
			// active rules.
			return getClass().getSimpleName() + " {(" + left + "," + top + ")-(" + right + "," + bottom + "), " + width + "wx" + height + "h, (" + absX + "x," + absY + "y),  rules[" +
					formatRule(LEFT_OF, "left of") +
					formatRule(RIGHT_OF, "right of") +
					formatRule(ABOVE, "above") +
					formatRule(BELOW, "below") +
					formatRule(ALIGN_BASELINE, "align base") +
					formatRule(ALIGN_LEFT, "align left") +
					formatRule(ALIGN_TOP, "align top") +
					formatRule(ALIGN_RIGHT, "align right") +
					formatRule(ALIGN_BOTTOM, "align bottom") +
					formatRule(ALIGN_PARENT_LEFT, "align parent left") +
					formatRule(ALIGN_PARENT_TOP, "align parent top") +
					formatRule(ALIGN_PARENT_RIGHT, "align parent right") +
					formatRule(ALIGN_PARENT_BOTTOM, "align parent bottom") +
					formatRule(CENTER_IN_PARENT, "center in parent") +
					formatRule(CENTER_HORIZONTAL, "center horizontal") +
					formatRule(CENTER_VERTICAL, "center vertical") +
					formatRule(16, "height %") +
					formatRule(17, "width %") +
					formatRule(18, "abs x") +
					formatRule(19, "abs y") + "]";
		}
	}
}
