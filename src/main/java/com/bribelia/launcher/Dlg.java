/*
 * Builds the dialog's whole view from the fields of a ThemedBuilder instead of the stock AlertDialog
 * layout. onCreate first computes a resolution scale from the screen size. card() then stacks a
 * title, message, list or custom view, and buttons inside a Card, whose single flex child takes
 * the leftover height within 90% of the screen height. The helpers t, round, button and rowBg all
 * multiply by scale, so they give the intended sizes only once onCreate has set it. List and
 * button clicks reach the builder's listeners with this dialog as the DialogInterface.
 */
package com.bribelia.launcher;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

/** Renders a ThemedBuilder as a bordered card: title with an accent underline, a styled
 *  body or list, and rounded buttons. */
class Dlg extends AlertDialog {

	/**
	 * Stays 1 until onCreate replaces it; every dp-to-px conversion in the class reads it.
	 */
	private float scale = 1f;
	private final ThemedBuilder b;

	/**
	 * Copies cancel behaviour from the builder; a tap outside cancels only when the dialog is
	 * cancelable.
	 */
	Dlg(ThemedBuilder builder) {
		super(builder.ctx, builder.theme);
		b = builder;
		setCancelable(b.cancelable);
		if (b.cancelable) setCanceledOnTouchOutside(true);
		if (b.onCancel != null) setOnCancelListener(b.onCancel);
	}

	@Override protected void onCreate(Bundle state) {
		Window w = getWindow();
		// requestFeature has to come before setContentView below; any exception it throws is
		// ignored so creation still goes on.
		try { w.requestFeature(Window.FEATURE_NO_TITLE); } catch (Throwable ignored) {}
		// A transparent window background means only the card's rounded drawable shows.
		w.setBackgroundDrawable(new ColorDrawable(0));
		w.setFormat(PixelFormat.TRANSLUCENT);
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
		int sw = dm.widthPixels, sh = dm.heightPixels;
		// Uniform scale against a 1024x600 reference in the current orientation;
		// Main.FONT is applied on top of it for text sizes.
		scale = sw >= sh ? Math.min(sw / 1024f, sh / 600f) : Math.min(sw / 600f, sh / 1024f);
		// Example: a 1280x720 landscape screen gives min(1.25, 1.2) = 1.2. A zero-sized display
		// would give 0, so the scale falls back to 1.
		if (scale <= 0f) scale = 1f;
		// Width is the smaller of 94% of the screen and 540 or 640 scaled dp; at scale 1.2 and not
		// wide this is min(1203, 648) = 648. buttons() repeats this formula, so the two must
		// change together.
		int w0 = (int) Math.min(sw * 0.94f, (b.wide ? 640 : 540) * scale);
		// The card is capped at 90% of the screen height; Card lets its flex child scroll instead
		// of growing past it.
		setContentView(card((int) (sh * 0.9f)), new ViewGroup.LayoutParams(w0, ViewGroup.LayoutParams.WRAP_CONTENT));
		w.setLayout(w0, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/** dp → px scaled by the dialog's resolution factor. */
	private int px(float dp) { return (int) (dp * scale); }

	/**
	 * Text size in px is dp × scale × Main.FONT, so text follows both the resolution and the font
	 * factor.
	 */
	private TextView t(CharSequence s, float dp, int color, boolean bold) {
		TextView v = new TextView(getContext());
		v.setText(s);
		v.setTextColor(color);
		v.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp * scale * Main.FONT);
		v.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
		return v;
	}

	private GradientDrawable round(int color, float radiusDp) {
		GradientDrawable d = new GradientDrawable();
		d.setColor(color);
		d.setCornerRadius(radiusDp * scale);
		return d;
	}

	/** Shifts a colour 14% toward black (light theme) or white (dark theme), for the pressed state. */
	static int pressedOf(int c) {
		int t = Main.LIGHT ? 0 : 255;
		float k = 0.14f;
		return Color.argb(255,
				(int) (Color.red(c)   + k * (t - Color.red(c))),
				(int) (Color.green(c) + k * (t - Color.green(c))),
				(int) (Color.blue(c)  + k * (t - Color.blue(c))));
	}

	/**
	 * The pressed state is added first because StateListDrawable uses the first matching entry,
	 * and the empty state set matches every state.
	 */
	private Drawable button(int color, float radiusDp) {
		StateListDrawable s = new StateListDrawable();
		s.addState(new int[] { android.R.attr.state_pressed }, round(pressedOf(color), radiusDp));
		s.addState(new int[0], round(color, radiusDp));
		return s;
	}

	/** Pressed-state highlight for list rows. */
	private Drawable rowBg() {
		// The highlight is inset by 10 dp on each side so it does not reach the card's rounded
		// edges.
		StateListDrawable s = new StateListDrawable();
		s.addState(new int[] { android.R.attr.state_pressed },
				new InsetDrawable(round(Main.INNER, 14), px(10), px(1), px(10), px(1)));
		s.addState(new int[0], new ColorDrawable(0));
		return s;
	}

	/**
	 * Children are added in order (title, accent rule, message, list or custom view, buttons), and
	 * Card lays them out in that order. flex ends up as whichever scrolling area was added last.
	 */
	private View card(final int maxH) {
		final Context ctx = getContext();
		final Card root = new Card(ctx, maxH);
		GradientDrawable cbg = round(Main.CARD, 28f);
		// The stroke is at least 1 px, so it stays visible when the scale is below 1.
		cbg.setStroke(Math.max(1, px(1)), Main.LIGHT ? 0x1a000000 : 0x26FFFFFF);
		root.setBackground(cbg);

		CharSequence title = b.t(b.title);
		boolean hasTitle = title != null && title.length() > 0;
		boolean hasButtons = b.posT != null || b.negT != null || b.neuT != null;
		boolean hasList = b.items != null || b.adapter != null;

		root.setPadding(0, px(hasTitle ? 22 : 14), 0, px(hasButtons ? 16 : 14));

		if (hasTitle) {
			TextView t = t(title, 21, Main.TEXT, true);
			t.setGravity(Gravity.CENTER_HORIZONTAL);
			t.setMaxLines(3);
			t.setEllipsize(TextUtils.TruncateAt.END);
			t.setPadding(px(28), 0, px(28), 0);
			root.addView(t);
			FrameLayout rule = new FrameLayout(ctx);
			View bar = new View(ctx);
			bar.setBackground(round(Main.RED, 2));
			FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(px(38), px(4));
			bp.gravity = Gravity.CENTER_HORIZONTAL;
			bp.topMargin = px(11);
			bp.bottomMargin = px(hasList ? 8 : 10);
			rule.addView(bar, bp);
			root.addView(rule);
		}

		// A diagnostics message is passed through pretty, after I18n.lines when translate is set.
		// Any other message goes through b.t.
		CharSequence msg = b.diag && b.message != null
				? pretty(b.translate ? I18n.lines(b.message.toString()) : b.message.toString())
				: b.t(b.message);
		if (msg != null && msg.length() > 0) {
			// Only a short non-diagnostic message is centered: at most 160 characters and no
			// newline.
			boolean centered = !b.diag && msg.length() <= 160 && msg.toString().indexOf('\n') < 0;
			TextView m = t(msg, b.diag ? 14.5f : 16, b.diag ? Main.TEXT : Main.SOFT, false);
			m.setLineSpacing(0, 1.22f);
			m.setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.LEFT);
			m.setPadding(px(28), px(4), px(28), px(hasList || b.view != null ? 8 : 12));
			// When a list or custom view follows, the message is added without scrolling and the
			// following view becomes flex. Otherwise the message is wrapped in a ScrollView and
			// becomes flex itself, so long text scrolls.
			if (hasList || b.view != null) root.addView(m);
			else {
				ScrollView sv = new ScrollView(ctx);
				sv.addView(m);
				root.addView(sv);
				root.flex = sv;
			}
		}

		// A list takes precedence over b.view; when both are set, the view is not shown.
		if (hasList) {
			ListView lv = list();
			root.addView(lv);
			root.flex = lv;
		} else if (b.view != null) {
			View v = b.view;
			// The view is detached from any earlier parent, since addView throws if a child
			// already has one.
			if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
			// The view is wrapped only when nothing inside it already scrolls, which avoids
			// nesting scroll containers.
			if (!scrolls(v)) {
				ScrollView sv = new ScrollView(ctx);
				sv.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				v = sv;
			}
			root.addView(v);
			root.flex = v;
		}

		if (hasButtons) root.addView(buttons(ctx));
		return root;
	}

	/** Manages card height: header + body + rule + buttons natural; any list or
	 *  scrolling area fills the rest, clamped so it scrolls rather than clipping. */
	static class Card extends ViewGroup {
		/**
		 * Set by card; this child is measured last and gets the leftover height.
		 */
		View flex;
		private final int maxH;

		Card(Context c, int maxH) { super(c); this.maxH = maxH; }

		@Override protected void onMeasure(int wSpec, int hSpec) {
			int w = MeasureSpec.getSize(wSpec);
			int max = maxH;
			if (MeasureSpec.getMode(hSpec) != MeasureSpec.UNSPECIFIED)
				max = Math.min(max, MeasureSpec.getSize(hSpec));
			// Every child is given exactly the card's content width.
			int cw = MeasureSpec.makeMeasureSpec(Math.max(0, w - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
			int h = getPaddingTop() + getPaddingBottom();
			for (int i = 0; i < getChildCount(); i++) {
				View c = getChildAt(i);
				if (c == flex || c.getVisibility() == GONE) continue;
				// Fixed children are measured with an unspecified height, so they take their
				// natural height.
				c.measure(cw, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				h += c.getMeasuredHeight();
			}
			if (flex != null && flex.getVisibility() != GONE) {
				// Example: max 648 with 300 px of fixed content gives 348. With 600 px fixed, it
				// gives max(48, min(216, 160)) = 160, and the card then exceeds max. AT_MOST keeps
				// a short list short.
				int flexH = Math.max(max - h, Math.min(max / 3, 160));
				flex.measure(cw, MeasureSpec.makeMeasureSpec(flexH, MeasureSpec.AT_MOST));
				h += flex.getMeasuredHeight();
			}
			setMeasuredDimension(w, h);
		}

		/**
		 * Children are stacked top to bottom in the order they were added, skipping GONE ones.
		 */
		@Override protected void onLayout(boolean ch, int l, int t, int r, int bo) {
			int y = getPaddingTop(), x = getPaddingLeft();
			for (int i = 0; i < getChildCount(); i++) {
				View c = getChildAt(i);
				if (c.getVisibility() == GONE) continue;
				c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
				y += c.getMeasuredHeight();
			}
		}
	}

	/**
	 * Searches the view tree recursively for any ScrollView or AbsListView.
	 */
	private static boolean scrolls(View v) {
		if (v instanceof ScrollView || v instanceof AbsListView) return true;
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++)
				if (scrolls(g.getChildAt(i))) return true;
		}
		return false;
	}

	private ListView list() {
		final Context ctx = getContext();
		ListView lv = new ListView(ctx);
		// A zero cache hint and a transparent selector remove the default list tint and highlight.
		lv.setCacheColorHint(0);
		lv.setSelector(new ColorDrawable(0));
		lv.setDivider(new InsetDrawable(new ColorDrawable(Main.LIGHT ? 0x14000000 : 0x18FFFFFF),
				px(26), 0, px(26), 0));
		lv.setDividerHeight(Math.max(1, px(1)));
		lv.setVerticalFadingEdgeEnabled(false);

		if (b.adapter != null) {
			// A caller's adapter gets rowBg as the list selector; the built-in rows draw their own
			// rowBg background instead.
			lv.setSelector(rowBg());
			lv.setAdapter(b.adapter);
		} else {
			// Labels are resolved through b.t once, when the list is built.
			final CharSequence[] items = new CharSequence[b.items.length];
			for (int i = 0; i < items.length; i++) items[i] = b.t(b.items[i]);
			lv.setAdapter(new BaseAdapter() {
				public int getCount() { return items.length; }
				public Object getItem(int i) { return items[i]; }
				public long getItemId(int i) { return i; }
				// convert is ignored, so a new row is built on every call.
				public View getView(int i, View convert, ViewGroup parent) {
					// Only the checked index counts as selected, and only in single-choice mode.
					boolean on = b.single && i == b.checked;
					LinearLayout row = new LinearLayout(ctx);
					row.setGravity(Gravity.CENTER_VERTICAL);
					row.setMinimumHeight(px(54));
					row.setBackground(rowBg());
					row.setPadding(px(28), px(9), px(24), px(9));
					TextView label = t(items[i], 17, on ? Main.RED : Main.TEXT, on);
					row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
					if (b.single) {
						FrameLayout ring = new FrameLayout(ctx);
						GradientDrawable rd = new GradientDrawable();
						rd.setShape(GradientDrawable.OVAL);
						// The selected ring is filled red with a white centre dot; unselected
						// rings are only outlined in Main.MUTED.
						if (on) { rd.setColor(Main.RED); }
						else { rd.setColor(Color.TRANSPARENT); rd.setStroke(Math.max(2, px(2)), Main.MUTED); }
						ring.setBackground(rd);
						if (on) {
							View dot = new View(ctx);
							GradientDrawable dd = new GradientDrawable();
							dd.setShape(GradientDrawable.OVAL);
							dd.setColor(Color.WHITE);
							dot.setBackground(dd);
							FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(px(9), px(9));
							dp.gravity = Gravity.CENTER;
							ring.addView(dot, dp);
						}
						LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(px(22), px(22));
						rp.leftMargin = px(12);
						row.addView(ring, rp);
					}
					return row;
				}
			});
			// Single-choice: nudge the pre-checked entry into view on open.
			if (b.single && b.checked > 3) lv.setSelection(b.checked - 2);
		}
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
				// The listener gets this dialog and the position. Single-choice lists stay open,
				// with the mark moved to the tapped entry; other lists dismiss after the listener
				// runs.
				if (b.single) { b.checked = pos; lv.invalidateViews(); }
				if (b.itemsL != null) b.itemsL.onClick(Dlg.this, pos);
				if (!b.single) dismiss();
			}
		});
		return lv;
	}

	private View buttons(final Context ctx) {
		// Slots are neutral, negative, positive; the positive button is drawn in
		// Main.RED, the others in Main.BTN.
		final CharSequence[] txt = { b.t(b.neuT), b.t(b.negT), b.t(b.posT) };
		final DialogInterface.OnClickListener[] lis = { b.neuL, b.negL, b.posL };
		final int[] ids = { AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE };
		// This TextView is never added to a layout; it only supplies a Paint that matches the 16
		// dp bold button text for measuring.
		TextView m = t("", 16, 0xFFFFFFFF, true);
		float longest = 0; int visible = 0;
		for (int i = 0; i < txt.length; i++) if (txt[i] != null) {
			visible++;
			longest = Math.max(longest, m.getPaint().measureText(txt[i].toString()));
		}
		// Example at scale 1.2 with width 648 and three buttons: (648 − 42 − 24) / 3 = 194 px per
		// button.
		float each = (Math.min(ctx.getResources().getDisplayMetrics().widthPixels * 0.94f, (b.wide ? 640 : 540) * scale)
				- px(18) * 2 - px(10) * (visible - 1)) / visible;
		// Stack the buttons vertically when the longest label would not fit its
		// share of the row.
		boolean stack = visible > 1 && longest + px(28) > each;
		// Example: a 180 px label plus px(28) = 33 gives 213 > 194, so the buttons stack.
		LinearLayout row = new LinearLayout(ctx);
		row.setOrientation(stack ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		row.setPadding(px(18), px(12), px(18), 0);
		int placed = 0;
		for (int slot = 0; slot < 3; slot++) {
			final int i = stack ? 2 - slot : slot;   // stacked: positive on top
			if (txt[i] == null) continue;
			// Slot 2 is the positive button, which is the only primary one.
			boolean primary = i == 2;
			TextView bv = t(txt[i], 16, primary ? Color.WHITE : Main.TEXT, true);
			bv.setGravity(Gravity.CENTER);
			bv.setSingleLine(true);
			bv.setEllipsize(TextUtils.TruncateAt.END);
			bv.setBackground(button(primary ? Main.RED : Main.BTN, 25));
			bv.setPadding(px(12), 0, px(12), 0);
			bv.setClickable(true);
			bv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The listener gets the matching AlertDialog button id. The dialog is
					// dismissed even when no listener is set.
					if (lis[i] != null) lis[i].onClick(Dlg.this, ids[i]);
					dismiss();
				}
			});
			int h = px(50);
			LinearLayout.LayoutParams lp = stack
					? new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h)
					: new LinearLayout.LayoutParams(0, h, 1);
			// Margins go only between buttons, never before the first one.
			if (placed > 0) { if (stack) lp.topMargin = px(10); else lp.leftMargin = px(10); }
			row.addView(bv, lp);
			placed++;
		}
		return row;
	}

	/** Styles a diagnostics body: colours a leading ✓ green and ✗ red, and mutes
	 *  the short "Label:" lead-in of each " · "-separated segment of a line. */
	static CharSequence pretty(String body) {
		if (body == null) return null;
		SpannableStringBuilder sb = new SpannableStringBuilder(body);
		// The -1 limit keeps trailing empty strings, so every newline is counted when advancing
		// pos.
		String[] lines = body.split("\n", -1);
		// pos is the offset in body where the current line starts, used to turn line indices into
		// span positions.
		int pos = 0;
		for (String line : lines) {
			// Colour a leading ✓ or ✗ glyph after any indentation.
			int ms = 0;
			while (ms < line.length() && line.charAt(ms) == ' ') ms++;
			if (ms < line.length()) {
				char c = line.charAt(ms);
				if (c == '\u2713') {
					sb.setSpan(new ForegroundColorSpan(0xFF3DDC84), pos + ms, pos + ms + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				} else if (c == '\u2717') {
					sb.setSpan(new ForegroundColorSpan(0xFFFF5A4F), pos + ms, pos + ms + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}
			// Mute the label up to and including its colon in each segment, when
			// the label is at most 64 characters long.
			int s = ms;
			// Example: "  Net: up · Speed: fast" mutes "Net:", then s jumps past " · " to 12 and
			// "Speed:" is muted.
			while (s < line.length()) {
				int dot = line.indexOf(" \u00B7 ", s);
				int lineEnd = dot < 0 ? line.length() : dot;
				int colon = line.indexOf(": ", s);
				// A line that ends in ':' with no ": " and no separator after it is treated as a
				// heading; its final colon ends the label.
				if (colon < 0 && line.endsWith(":") && lineEnd == line.length())
					colon = line.length() - 1;
				// colon > s requires a non-empty label, and colon < lineEnd keeps the match inside
				// the current segment.
				if (colon > s && colon < lineEnd && (colon - s) <= 64) {
					sb.setSpan(new ForegroundColorSpan(Main.MUTED),
							s + pos, colon + pos + 1, android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				s = (dot < 0 ? line.length() : dot + 3);
			}
			// The +1 steps over the newline that split removed.
			pos += line.length() + 1;
		}
		return sb;
	}
}
