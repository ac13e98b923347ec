/*
 * Draws a terminal screen into an off-screen bitmap and copies it to the view on each draw. When
 * no bitmap exists and the session is inactive, it shows "Disconnected" instead. resizeTerminal
 * measures the monospace cell and derives the column and row counts. It also sets a horizontal and
 * vertical scale when a fixed size is configured, rebuilds the bitmap, and reports the grid to the
 * session provider. doText and drawTextInCanvas paint text runs at cell positions using that
 * scale. The coordinate helpers convert between pixels and cells with the same metrics, so they
 * are valid only after a resize with an active session.
 */
package com.obletec.vssh.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

@SuppressLint("ViewConstructor")
public class SSHTerminalView extends View {

	/**
	 * Supplied by the owner: it is queried for whether a session is live and told the column and
	 * row count after each resize.
	 */
	public interface SSHTerminalViewSessionProvider
	{
		boolean terminalSessionActive(SSHTerminalView terminal);
		void terminalScreenResized(SSHTerminalView terminal, int new_cols, int new_rows);
	}
	
	private static final int NCFGCOLOURS = 22;
	private static final int NEXTCOLOURS = 240;
	/**
	 * Colour indexes passed to drawing and setColour must stay below this total, or the array
	 * access throws.
	 */
	private static final int NALLCOLOURS = NCFGCOLOURS + NEXTCOLOURS;
	
	private int colours[] = new int[NALLCOLOURS];

	private boolean showHint = false;

	private int mBackgroundColor = Color.BLACK; // for "disconnected" view 
	
	private final Paint paintTerminalBackground = new Paint();
	private final TextPaint paintTerminalText = new TextPaint();
	private final Paint paintOverlayLines = new Paint();
	private final TextPaint paintOverlayText = new TextPaint();
	
	private final Rect rect = new Rect();
	
	private final int overlayColor = Color.argb(128, 128, 128, 128);
	
	/**
	 * Created only by resizeTerminal and recycled on every resize, so earlier screen contents are
	 * lost and the terminal must redraw after a size change.
	 */
	Bitmap terminalScreenCacheImage = null;

	Canvas terminalScreenCacheCanvas = null;
	Rect terminalScreenCacheRect = new Rect(0, 0, 0, 0);

	private SSHTerminalViewSessionProvider session;
	private PointF drawingScale;
	private boolean boldEnabled;
	private float fontSize;
	private Typeface normalFont;
	private Typeface boldFont;
	private int fixedWidth;
	private int fixedHeight;

	public SSHTerminalView(Context context, SSHTerminalViewSessionProvider aSession, String font, String boldFont, float fontSize, int cols, int rows, boolean boldEnabled) {
		super(context);
		session = aSession;
		drawingScale = new PointF(1.0f, 1.0f);
		this.boldEnabled = boldEnabled;
		this.fontSize = fontSize;
		this.normalFont = Typeface.MONOSPACE;
		this.boldFont = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
		this.fixedWidth = cols;
		this.fixedHeight = rows;
		
		for (int i=0; i<colours.length; i++)
			colours[i] = 0;

		setKeepScreenOn(true);
		setBackgroundColor(Color.BLACK);
		
		setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		paintTerminalText.setTypeface(normalFont);
		paintTerminalText.setTextSize(dpToPixels(fontSize));
		paintOverlayText.setColor(overlayColor);
		paintOverlayLines.setColor(overlayColor);
		paintOverlayLines.setStyle(Paint.Style.STROKE);
		paintOverlayLines.setStrokeWidth(7);
		
	}
	
	@Override
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
		super.setBackgroundColor(color);
	}
	
	/**
	 * Rounds to the nearest pixel; for example, 13 dp at density 2.0 gives 26.5, which truncates
	 * to 26.
	 */
	int dpToPixels(float dp) {
		final float scale = getContext().getResources().getDisplayMetrics().density;
		return (int)(dp * scale + 0.5f);
	}
	
	/**
	 * Draws four labelled arrows inside the column from x to x+w. The horizontal pair sits at
	 * three quarters of h, and the vertical pair sits above and below half of that. With h=1000,
	 * for example, bl=750, the up arrow runs from 365 to 20 and the down arrow from 385 to 730.
	 */
	void drawArrows(Canvas c, int x, int y, int w, int h, 
			String left, String right, String top, String bottom) 
	{
		int l = 30;
		int bl = h - h / 4;
		int ht = 20;
		int vs = 10;
		int vb = 20;
		int hs = 10;
		int hb = 20;
		
		paintOverlayText.getTextBounds("Aj", 0, 2, rect);

		int ls = bl;
		
		Path p = new Path();
		p.moveTo(w/2+x-hs, ls);
		p.lineTo(x+hb, ls);
		
		p.moveTo(x+hb+l,ls-l);
		p.lineTo(x+hb,ls);
		p.lineTo(x+hb+l,ls+l);
		
		c.drawPath(p, paintOverlayLines);
		c.save();
		// Right-aligned under the left arrow so the label ends near the centre of the column.
		StaticLayout ll = new StaticLayout(left, paintOverlayText, w/2-hb-hs-15,Layout.Alignment.ALIGN_OPPOSITE,1.0f,0.0f,false);
		
		c.translate(x+hb+15, ls + vs);
		ll.draw(c);
		c.restore();
		
		int le = ls;
		
		p = new Path();
		p.moveTo(w/2+x+hs, le);
		p.lineTo(x+w-hb, le);
		
		p.moveTo(x+w-hb-l,le-l);
		p.lineTo(x+w-hb,le);
		p.lineTo(x+w-hb-l,le+l);
		
		c.drawPath(p, paintOverlayLines);
		c.save();
		StaticLayout re = new StaticLayout(right, paintOverlayText, w/2-hb-hs-15, Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
		
		c.translate(w/2+x+hs, le + vs);
		re.draw(c);
		c.restore();
		
		int ts = bl/2-vs;
		
		p = new Path();
		p.moveTo(w/2+x, ts);
		p.lineTo(w/2+x, ht);
		
		p.moveTo(w/2+x-l,ht+l);
		p.lineTo(w/2+x,ht);
		p.lineTo(w/2+x+l,ht+l);
		
		c.drawPath(p, paintOverlayLines);
		c.save();
		StaticLayout tl = new StaticLayout(top, paintOverlayText, w/2-hs-15, Layout.Alignment.ALIGN_OPPOSITE,1.0f,0.0f,false);
		
		c.translate(x+10, ts - 60);
		tl.draw(c);
		c.restore();
		
		int ls2 = bl/2+vs;
		int te = bl-vb;
		
		p = new Path();
		p.moveTo(w/2+x, ls2);
		p.lineTo(w/2+x, te);
		p.moveTo(w/2+x-l,bl-vb-l);
		p.lineTo(w/2+x,te);
		p.lineTo(w/2+x+l,bl-vb-l);
		
		c.drawPath(p, paintOverlayLines);
		c.save();
		StaticLayout be = new StaticLayout(bottom, paintOverlayText, w/2-hs-15, Layout.Alignment.ALIGN_NORMAL,1.0f,0.0f,false);
		
		c.translate(w/2+x+15, ls2);
		be.draw(c);
		c.restore();
	}
	
	void drawHint(Canvas c) {
		int w = getWidth();
		int h = getHeight();
		// Integer division, clamped between 13 dp and 26 dp; for example, w=1080 and h=1920 at
		// density 3 gives min(72, 78)=72.
		float f = Math.max(Math.min(Math.min(w, h) / 15, dpToPixels(26)), dpToPixels(13));
		paintOverlayText.setTextSize(f);
		
		// Dashed centre divider; the effect is cleared afterwards so the arrows are drawn solid.
		paintOverlayLines.setPathEffect(new DashPathEffect(new float[]{50, 20}, 0));
		Path p = new Path();
		p.moveTo(w/2,0);
		p.lineTo(w/2,h);
		
		c.drawPath(p, paintOverlayLines);
		paintOverlayLines.setPathEffect(null);
		
		// The two halves of the view carry different labels for the vertical arrows.
		drawArrows(c, 0, 0, w / 2, h, 
				"Left Arrow", "Right Arrow", "Up\nArrow", "Down\nArrow");

		drawArrows(c, w / 2, 0, w / 2, h, 			
				"Left Arrow", "Right Arrow", "Scroll\nDown", "Scroll\nUp");
	}
	
	static final String TEXT_DISCONNECTED = "Disconnected";
	
	void drawDisconnected(Canvas c) {
		int w = getWidth();
		int h = getHeight();
		
		float f = Math.max(Math.min(Math.min(w, h) / 10, dpToPixels(32)), dpToPixels(13));
		paintOverlayText.setTextSize(f);
		
		paintOverlayText.getTextBounds(TEXT_DISCONNECTED, 0, TEXT_DISCONNECTED.length(), rect);
		
		c.drawColor(mBackgroundColor);
		
		// Subtracting the midpoint of the text bounds centres the text itself, not its baseline
		// origin, in the view.
		c.drawText(TEXT_DISCONNECTED, 
				w / 2 - (rect.left + rect.right) / 2, 
				h / 2 - (rect.top + rect.bottom) / 2, 
				paintOverlayText);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// The cache covers the whole view, so the disconnected text is drawn only when no cache
		// exists; the hint is drawn last so it appears on top.
		if (terminalScreenCacheImage != null) {
			canvas.drawBitmap(terminalScreenCacheImage, terminalScreenCacheRect, terminalScreenCacheRect, paintTerminalBackground);
		} else 
		if (!session.terminalSessionActive(this)) {
			drawDisconnected(canvas);
		}

		if (showHint) {
			drawHint(canvas);			
		}
	}
	
	/**
	 * Cell width, cell height and descent below the baseline, in unscaled pixels, set by
	 * resizeTerminal.
	 */
	private float fw,fh,fbaseline;
	private int termWidth, termHeight;
	
	public float getFontWidth() {
		return fw * drawingScale.x;
	}
	
	public float getFontHeight() {
		return fh * drawingScale.y;
	}

	/**
	 * Example: fw=10, scale x=1.25, x=2, len=3, widefactor=2 gives left=25 and
	 * right=floor(8*12.5)=100.
	 */
	private void rectForTextWithLen (int len, int x, int y, int widefactor, Rect r) {
		r.left = (int)Math.floor(x*fw*drawingScale.x);
		r.top = (int)Math.floor(y*fh*drawingScale.y);
		r.right = (int)Math.floor((len*widefactor+x)*fw*drawingScale.x);
		r.bottom = (int)Math.floor((y+1)*fh*drawingScale.y);
	}

	public void doText(String s, int x, int y, boolean bold, int nfg, int nbg, int widefactor, int len, boolean redraw) {
		// Draws only when the call is not a redraw and a cache exists; in that case the text goes
		// into the cache and its rectangle is invalidated.
		if (!redraw && terminalScreenCacheImage != null) 
			drawTextInCanvas(terminalScreenCacheCanvas, s, x, y, nbg, nfg, bold, widefactor, true);
	}
	
	boolean isCharInherited (char c) {
		// Anything outside 0x2502–0x259f returns true, for example 'A'; inside that range only the
		// listed codes return true, so 0x2510 returns false.
		if (c < 0x2502 || c > 0x259f)
			return true;
		switch (c) {
		case 0x2504: 
		case 0x2505:
		case 0x2508: 
		case 0x2509: 
		case 0x254c:
		case 0x254d:
		case 0x2550:
			return true;
		default:
			return false;			
		}
	}
	
	void drawTextInCanvas (Canvas canvas, String s, int x, int y, int nbg, int nfg, boolean bold, int widefactor, boolean invalidate) {		
		if (canvas == null) return;
		// Runs that would cross the last column are dropped entirely; for example, with
		// termWidth=80 and x=78, a 2-cell run ends at 79 and is kept, while a 3-cell run reaches
		// 80 and is rejected.
		if (TextUtils.isEmpty(s) || y >= termHeight || (s.length()) * widefactor + x - 1 >= termWidth) return;
		canvas.save();		

		rectForTextWithLen(s.length(), x, y, widefactor, rect);
		
		paintTerminalBackground.setColor(colours[nbg]);
		
		// The background rectangle is already in device pixels, so it is drawn before
		// canvas.scale; the text positions below are in scaled units.
		canvas.drawRect(rect, paintTerminalBackground);
		canvas.scale(drawingScale.x, drawingScale.y);
		
		paintTerminalText.setColor(colours[nfg]);

		if (bold && boldEnabled) {
			paintTerminalText.setTypeface(boldFont);							
			paintTerminalText.setFakeBoldText(!boldFont.isBold());
		} else {
			paintTerminalText.setTypeface(normalFont);					
			paintTerminalText.setFakeBoldText(false);
		}
		
		float[] xw = new float[2*s.length()];
	
		// The baseline is floored in device pixels and then divided back, so after scaling it
		// lands on a whole pixel row. For example, fh=20, fbaseline=4, y=0 and scale 1.5 give
		// 24/1.5=16.
		float f = (int)(Math.floor((fh * (y+1) - fbaseline) * drawingScale.y)) / drawingScale.y;
		
		for (int i=0;i<s.length();i++) {			
			// Each glyph gets its own cell origin, snapped the same way, so glyph advance widths
			// cannot drift across the row.
			xw[i*2] = (int)(Math.floor(fw*(x+i) * drawingScale.x)) / drawingScale.x;
			xw[i*2+1] = f;			
		}
		
		canvas.drawPosText(s, xw, paintTerminalText);	
		canvas.restore();
		if (invalidate) invalidate(rect);
	}
	
	void setColour(int n, int r, int g, int b) {
		// The assert runs only when assertions are enabled; otherwise an out-of-range n fails on
		// the array store.
		assert (n>=0 && n<colours.length);
		colours[n] = Color.rgb(r, g, b);
		// This one index also drives the view background and both paints.
		if (n==0x102) {
			setBackgroundColor(colours[n]);
			paintTerminalBackground.setColor(colours[n]);
			paintTerminalText.setColor(colours[n]);
		}
	}
	
	/**
	 * Recycles the bitmap and drops the canvas together, so doText draws nothing until the next
	 * resize.
	 */
	public void releaseScreenCache() {
		if (terminalScreenCacheImage != null) {
			terminalScreenCacheImage.recycle();
			terminalScreenCacheImage = null;
		}				
		terminalScreenCacheCanvas = null;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);		
		resizeTerminal();
	}

	void resizeTerminal() {
		// The cache is released even when the session is inactive, which lets onDraw fall back to
		// the disconnected screen.
		releaseScreenCache();

		if (!session.terminalSessionActive(this)) {
			invalidate();
			return;
		}
		
		Paint.FontMetrics fm = paintTerminalText.getFontMetrics();
		Rect bounds = new Rect();
		// wide sample of glyphs to average the monospace cell width
		String test = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA                                                            "
				+ "||||||||||||||||||||||||||||||||||||||||||||||||||||||||||||777777777777777777777777777777777777777777777777777777777777"
				+ "------------------------------------------------------------";
		paintTerminalText.getTextBounds(test, 0, test.length(), bounds);
		// Averages the width over a long mixed sample, so fractional glyph advances are not lost
		// to rounding.
		fw = (float)(((double)bounds.right-(double)bounds.left)/test.length());
		fh = fm.bottom - fm.top;
		// Depth of the sample below its baseline, used by drawTextInCanvas to lift text inside the
		// cell.
		fbaseline = bounds.bottom;
		int w = getWidth();
		int h = getHeight();
		int th = (int)(h/fh);
		int tw = (int)(w/fw);
		
		drawingScale.y = 1;
		drawingScale.x = 1;
		
		// Sizes from 2 to 200 stretch the natural grid to fit; for example, 100 natural columns
		// with a fixed 80 gives scale x 1.25. Any other value keeps the natural count.
		if (fixedWidth >= 2 && fixedWidth <= 200) {
			drawingScale.x = (float)tw/ fixedWidth;
			tw = fixedWidth;
		}
		
		if (fixedHeight >= 2 && fixedHeight <= 200) {
			drawingScale.y = (float)th/ fixedHeight;
			th = fixedHeight;
		}
		
		termWidth = tw;
		termHeight = th;

		// A zero-sized view gets no cache, but the provider is still told the computed grid.
		if (w > 0 && h > 0) {
			terminalScreenCacheImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			terminalScreenCacheCanvas = new Canvas(terminalScreenCacheImage);
			terminalScreenCacheCanvas.drawColor(mBackgroundColor);
			terminalScreenCacheRect.set(0, 0, w, h);
		}		
		
		session.terminalScreenResized(this, tw, th);
	}
	
	public float getFontSize() {
		return fontSize;
	}

	public void setFontSize(float value) {
		// Re-measuring happens only when the size changes, because each resize discards the cached
		// screen.
		if (fontSize != value) {
			fontSize = value;
			paintTerminalText.setTextSize(dpToPixels(fontSize));
			resizeTerminal();
		}
	}

	public boolean isBoldEnabled() {
		return boldEnabled;
	}

	public void setBoldEnabled(boolean value) {
		if (boldEnabled != value) {
			boldEnabled = value;							
			resizeTerminal();
		}
	}

	public int getFixedWidth() {
		return fixedWidth;
	}

	public void setFixedWidth(int value) {
		// Unlike the font setters, this always resizes, even for an unchanged value.
		fixedWidth = value;
		resizeTerminal();
	}

	public int getFixedHeight() {
		return fixedHeight;
	}

	public void setFixedHeight(int value) {
		fixedHeight = value;
		resizeTerminal();
	}
	
	public int graphToTextX(float x) {
		// Truncates to the cell index; for example, x=125 with fw=10 and scale 1.25 gives column
		// 10.
		return (int) (x / (fw*drawingScale.x));
	}
	
	public int graphToTextY(float y) {
		return (int) (y / (fh*drawingScale.y));		
	}
	
	/**
	 * With rightBottom set, the result is the far edge of the cell instead of its near edge.
	 */
	public float textToGraphX(int x, boolean rightBottom) {
		float res = x*fw*drawingScale.x;
		if (rightBottom) {
			res += fw*drawingScale.x;
		}
		return res;
	}
	
	public float textToGraphY(int y, boolean rightBottom) {
		float res = y*fh*drawingScale.y;
		if (rightBottom) {
			res += fh*drawingScale.y;
		}
		return res;
	}
	
	public RectF rectOfTextCoordinates(PointF textPoint) {
		RectF res = new RectF();
		res.left = textPoint.x * fw * drawingScale.x;
		res.top = textPoint.y * fh * drawingScale.y;
		res.right = res.left + fw * drawingScale.x;
		res.bottom = res.top + fh * drawingScale.y;
		return res;
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false lets key events pass to other handlers instead of being consumed by this
        // view.
        return false;
    }
    
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return false;
    }

    @Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return false;
    }
    
    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        return false;
    }
	
	public int getTermCols()
	{
		return termWidth;
	}
	
	public int getTermRows()
	{
		return termHeight;
	}
	
	public void showHint() {
		// Redraws only on a real change of state.
		if (!showHint) { 
			showHint = true;
			invalidate();
		}
	}
	
	public void hideHint() {
		if (showHint) {
			showHint = false;
			invalidate();
		}
	}

}
