/*
 * Holds the app's shared look: display density, a light or dark color palette, motion curves,
 * cached variable fonts, and helpers that build styled text, icons, rounded and ripple
 * backgrounds, letter avatars and size labels. init() must run once with a Context before anything
 * else, because it sets the density, the night flag, every palette field and the application
 * context that the font cache loads assets from. The palette comes from the system accent and
 * neutral tones on API 31 and later, and from a fixed table otherwise. Two custom views, a wavy
 * progress bar and a pill button, read these static tokens when they are constructed or styled, so
 * they must be created after init().
 */
package app.appinstall;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import java.util.HashMap;

/** Design tokens + small view factories. Dynamic color when the OS
 *  provides it (Android 12+), a fixed fallback palette otherwise. */
final class Ui {
    private Ui() {}

    // Display density.
    static float density = 1f;
    /**
     * True when the configuration's night bits are UI_MODE_NIGHT_YES, read once in init(); a later
     * theme change is not picked up until init() runs again.
     */
    static boolean dark;

    // Raw palette (ARGB).
    static int primary, onPrimary, primaryContainer, onPrimaryContainer;
    /**
     * Every palette field is 0, which is fully transparent, until init() fills it in. Views styled
     * before init() therefore draw nothing.
     */
    static int secondaryContainer, onSecondaryContainer;
    static int tertiaryContainer, onTertiaryContainer;
    static int error, onError, errorContainer, onErrorContainer;
    static int surface, surfaceLow, surfaceC, surfaceHigh, surfaceHighest;
    static int onSurface, onSurfaceVariant, outline, outlineVariant;
    static int inverseSurface, inverseOnSurface;

    /**
     * Cubic Bezier curves given by their two control points. EMPH rises steeply and then eases in
     * slowly; STD is a plain ease-out.
     */
    static final Interpolator EMPH = new PathInterpolator(0.05f, 0.7f, 0.1f, 1f);
    static final Interpolator STD = new PathInterpolator(0.2f, 0f, 0f, 1f);
    /**
     * Overshoots past the target before settling. The pill button uses it for the scale
     * spring-back on release.
     */
    static final Interpolator SPRING = new OvershootInterpolator(2.2f);

    /**
     * Must run before any factory or view here. The application context is kept, not the passed
     * one, so the font cache does not hold on to an Activity.
     */
    static void init(Context c) {
        appContext = c.getApplicationContext();
        density = c.getResources().getDisplayMetrics().density;
        dark = (c.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // S is API 31, the first level with the system_accent and system_neutral color resources
        // that dynamic() reads.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            dynamic(c);
        } else {
            fallback();
        }
        // The error colors are the same on both paths, so they are set after the branch, for light
        // or dark only.
        error = dark ? 0xFFF2B8B5 : 0xFFB3261E;
        onError = dark ? 0xFF601410 : 0xFFFFFFFF;
        errorContainer = dark ? 0xFF8C1D18 : 0xFFF9DEDC;
        onErrorContainer = dark ? 0xFFF9DEDC : 0xFF410E0B;
    }

    /**
     * Converts dp to whole pixels, e.g. 4 dp at density 2.75 gives round(11.0) = 11 px. Before
     * init() the density is 1, so dp equals px.
     */
    static int dp(float v) {
        return Math.round(v * density);
    }

    /** Linear interpolate two opaque colors. */
    static int mix(int a, int b, float t) {
        // Each 8-bit channel is interpolated on its own and the input alpha is dropped; the result
        // is always opaque. Example: red 0x00 to 0xFF at t = 0.5 gives round(127.5) = 128.
        int ar = (a >> 16) & 0xFF, ag = (a >> 8) & 0xFF, ab = a & 0xFF;
        int br = (b >> 16) & 0xFF, bg = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000
                | (Math.round(ar + (br - ar) * t) << 16)
                | (Math.round(ag + (bg - ag) * t) << 8)
                | Math.round(ab + (bb - ab) * t);
    }

    /**
     * Keeps the RGB and replaces the alpha with round(a × 255). Example: a = 0.12 gives
     * round(30.6) = 31, so alpha 0x1F.
     */
    static int alpha(int color, float a) {
        return (color & 0x00FFFFFF) | (Math.round(a * 255f) << 24);
    }

    @TargetApi(31)
    private static int color(Context c, int res) {
        return c.getColor(res);
    }

    @TargetApi(31)
    private static void dynamic(Context ctx) {
        // Reads the system's tonal palette once. Below, light mode takes the mid and light accent
        // shades for primary and containers, and dark mode takes the lighter shades for text and
        // the darker shades for containers.
        int a1_100 = color(ctx, android.R.color.system_accent1_100);
        int a1_200 = color(ctx, android.R.color.system_accent1_200);
        int a1_600 = color(ctx, android.R.color.system_accent1_600);
        int a1_700 = color(ctx, android.R.color.system_accent1_700);
        int a1_800 = color(ctx, android.R.color.system_accent1_800);
        int a1_900 = color(ctx, android.R.color.system_accent1_900);
        int a2_100 = color(ctx, android.R.color.system_accent2_100);
        int a2_700 = color(ctx, android.R.color.system_accent2_700);
        int a2_900 = color(ctx, android.R.color.system_accent2_900);
        int a3_100 = color(ctx, android.R.color.system_accent3_100);
        int a3_700 = color(ctx, android.R.color.system_accent3_700);
        int a3_900 = color(ctx, android.R.color.system_accent3_900);
        int n1_10 = color(ctx, android.R.color.system_neutral1_10);
        int n1_50 = color(ctx, android.R.color.system_neutral1_50);
        int n1_100 = color(ctx, android.R.color.system_neutral1_100);
        int n1_700 = color(ctx, android.R.color.system_neutral1_700);
        int n1_800 = color(ctx, android.R.color.system_neutral1_800);
        int n1_900 = color(ctx, android.R.color.system_neutral1_900);
        int n1_1000 = color(ctx, android.R.color.system_neutral1_1000);
        int n2_200 = color(ctx, android.R.color.system_neutral2_200);
        int n2_400 = color(ctx, android.R.color.system_neutral2_400);
        int n2_500 = color(ctx, android.R.color.system_neutral2_500);
        int n2_700 = color(ctx, android.R.color.system_neutral2_700);
        if (!dark) {
            primary = a1_600; onPrimary = 0xFFFFFFFF;
            primaryContainer = a1_100; onPrimaryContainer = a1_900;
            secondaryContainer = a2_100; onSecondaryContainer = a2_900;
            tertiaryContainer = a3_100; onTertiaryContainer = a3_900;
            surface = n1_10;
            // Surface steps that have no single system tone are blended between two neighbouring
            // neutrals. For example, surfaceLow sits 55% of the way from neutral 10 to neutral 50.
            surfaceLow = mix(n1_10, n1_50, 0.55f);
            surfaceC = n1_50;
            surfaceHigh = mix(n1_50, n1_100, 0.4f);
            surfaceHighest = n1_100;
            onSurface = n1_900; onSurfaceVariant = n2_700;
            outline = n2_500; outlineVariant = n2_200;
            inverseSurface = n1_800; inverseOnSurface = n1_50;
        } else {
            primary = a1_200; onPrimary = a1_800;
            primaryContainer = a1_700; onPrimaryContainer = a1_100;
            secondaryContainer = a2_700; onSecondaryContainer = a2_100;
            tertiaryContainer = a3_700; onTertiaryContainer = a3_100;
            // Dark surfaces sit between neutral 1000 and neutral 700, blended in small steps so
            // each level is a little lighter than the one before.
            surface = mix(n1_1000, n1_900, 0.6f);
            surfaceLow = n1_900;
            surfaceC = mix(n1_900, n1_800, 0.2f);
            surfaceHigh = mix(n1_900, n1_800, 0.7f);
            surfaceHighest = mix(n1_800, n1_700, 0.2f);
            onSurface = n1_100; onSurfaceVariant = n2_200;
            outline = n2_400; outlineVariant = n2_700;
            inverseSurface = n1_100; inverseOnSurface = n1_800;
        }
    }

    /**
     * Fixed fallback palette for releases without dynamic color, with the same field set as
     * dynamic() so callers never check the API level.
     */
    private static void fallback() {
        if (!dark) {
            primary = 0xFF0B57D0; onPrimary = 0xFFFFFFFF;
            primaryContainer = 0xFFD3E3FD; onPrimaryContainer = 0xFF041E49;
            secondaryContainer = 0xFFC2E7FF; onSecondaryContainer = 0xFF001D35;
            tertiaryContainer = 0xFFC4EED0; onTertiaryContainer = 0xFF072711;
            surface = 0xFFF8FAFD;
            surfaceLow = 0xFFF3F6FB;
            surfaceC = 0xFFF0F4F9;
            surfaceHigh = 0xFFE9EEF6;
            surfaceHighest = 0xFFE1E5EA;
            onSurface = 0xFF1F1F1F; onSurfaceVariant = 0xFF444746;
            outline = 0xFF747775; outlineVariant = 0xFFC4C7C5;
            inverseSurface = 0xFF303030; inverseOnSurface = 0xFFF2F2F2;
        } else {
            primary = 0xFFA8C7FA; onPrimary = 0xFF062E6F;
            primaryContainer = 0xFF0842A0; onPrimaryContainer = 0xFFD3E3FD;
            secondaryContainer = 0xFF004A77; onSecondaryContainer = 0xFFC2E7FF;
            tertiaryContainer = 0xFF0F5223; onTertiaryContainer = 0xFFC4EED0;
            surface = 0xFF131314;
            surfaceLow = 0xFF1B1B1C;
            surfaceC = 0xFF1E1F20;
            surfaceHigh = 0xFF282A2C;
            surfaceHighest = 0xFF333537;
            onSurface = 0xFFE3E3E3; onSurfaceVariant = 0xFFC4C7C5;
            outline = 0xFF8E918F; outlineVariant = 0xFF444746;
            inverseSurface = 0xFFE3E3E3; inverseOnSurface = 0xFF303030;
        }
    }

    // Typography — variable fonts from assets/fonts, configured via
    // FontVariationSettings.
    private static final HashMap<String, Typeface> faces = new HashMap<>();
    /**
     * Set in init(); face() dereferences it, so fonts cannot be built before init().
     */
    private static Context appContext;

    /** Builds each font variation once and caches it. */
    private static Typeface face(String path, String variations) {
        // The path and the variation string together form the cache key, so each weight or fill
        // setting gets its own Typeface object.
        String key = path + variations;
        Typeface tf = faces.get(key);
        if (tf == null) {
            // Applies the variation axes at build time, so each variation needs its own build,
            // which is why results are cached.
            tf = new Typeface.Builder(appContext.getAssets(), path)
                    .setFontVariationSettings(variations).build();
            // A null build falls back to the default face, and that fallback is cached too, so a
            // failed load is not retried on later calls.
            if (tf == null) tf = Typeface.DEFAULT;
            faces.put(key, tf);
        }
        return tf;
    }

    static Typeface sans(int wght) {
        // The weight axis takes the caller's value, e.g. 600 for buttons, and the ROND axis is
        // always 100.
        return face("fonts/sans.ttf", "'wght' " + wght + ", 'ROND' 100");
    }

    static Typeface icons(boolean filled) {
        // FILL is 1 for the filled glyph style and 0 for the outline style, at a fixed weight of
        // 400.
        return face("fonts/icons.ttf", "'FILL' " + (filled ? 1 : 0) + ", 'wght' 400");
    }

    // ----- factories ------------------------------------------------------

    static TextView text(Context c, CharSequence s, float spSize, int wght, int color) {
        // Text size is in SP, so it follows the user's font scale, unlike icon() below.
        TextView t = new TextView(c);
        t.setText(s);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize);
        t.setTypeface(sans(wght));
        t.setTextColor(color);
        // Font padding is turned off and lines are spaced 1.2 times the font height, so the line
        // height comes only from the font metrics and this multiplier.
        t.setIncludeFontPadding(false);
        t.setLineSpacing(0, 1.2f);
        return t;
    }

    static TextView single(TextView t) {
        // Forces one line and ellipsizes at the end, and returns the same view so it can wrap a
        // text() call.
        t.setSingleLine(true);
        t.setEllipsize(TextUtils.TruncateAt.END);
        return t;
    }

    /** An icon-font glyph (codepoint string). */
    static TextView icon(Context c, String glyph, float sizeDp, int color, boolean filled) {
        TextView t = new TextView(c);
        t.setText(glyph);
        t.setTypeface(icons(filled));
        // The size is given in pixels converted from dp, so icon glyphs ignore the font scale. The
        // view is then fixed to a square of the same size, with the glyph centered.
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, dp(sizeDp));
        t.setTextColor(color);
        t.setIncludeFontPadding(false);
        t.setGravity(Gravity.CENTER);
        t.setWidth(dp(sizeDp));
        t.setHeight(dp(sizeDp));
        t.setSingleLine(true);
        return t;
    }

    static GradientDrawable round(int color, float radiusDp) {
        // The corner radius is converted from dp once, when the drawable is built.
        GradientDrawable g = new GradientDrawable();
        g.setColor(color);
        g.setCornerRadius(dp(radiusDp));
        return g;
    }

    static Drawable ripple(Drawable content, int rippleTint) {
        // Ripples at 12% of the tint. The mask is an opaque rectangle only when there is content;
        // with null content the mask is null too, so the ripple has no bounding shape.
        return new RippleDrawable(ColorStateList.valueOf(alpha(rippleTint, 0.12f)),
                content, content == null ? null : round(0xFFFFFFFF, 0));
    }

    static Drawable rippleRound(int fill, float radiusDp, int rippleTint) {
        // The mask uses the same radius as the fill, so the ripple stays inside the rounded
        // corners.
        GradientDrawable bg = round(fill, radiusDp);
        return new RippleDrawable(ColorStateList.valueOf(alpha(rippleTint, 0.12f)),
                bg, round(0xFFFFFFFF, radiusDp));
    }

    /** Clip a view's own painting to rounded corners. */
    static void clipRound(View v, final float radiusDp) {
        // The outline is computed from the view's current size each time it is asked for, so the
        // corners follow any resize.
        v.setOutlineProvider(new ViewOutlineProvider() {
            public void getOutline(View view, Outline o) {
                o.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(radiusDp));
            }
        });
        // Without this, the outline would only shape shadows and would not clip the view's
        // drawing.
        v.setClipToOutline(true);
    }

    /** Tonal letter-avatar drawable (first character). */
    static Drawable letter(final String name, final int bg, final int fg) {
        // A null or empty name shows "?". Otherwise the first char is upper-cased in the default
        // locale.
        final String ch = name == null || name.isEmpty()
                ? "?" : name.substring(0, 1).toUpperCase();
        return new Drawable() {
            final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            final RectF r = new RectF();
            final Paint.FontMetrics fm = new Paint.FontMetrics();
            public void draw(Canvas canvas) {
                Rect b = getBounds();
                p.setColor(bg);
                r.set(b);
                // The corner radii are 30% of each side, so a 40 px square gets 12 px corners.
                canvas.drawRoundRect(r, b.width() * 0.3f, b.height() * 0.3f, p);
                p.setColor(fg);
                p.setTypeface(sans(650));
                p.setTextSize(b.height() * 0.46f);
                p.setTextAlign(Paint.Align.CENTER);
                // Ascent is negative and descent positive, so subtracting their average from the
                // center line puts the glyph's visual middle at the exact center.
                p.getFontMetrics(fm);
                canvas.drawText(ch, b.exactCenterX(),
                        b.exactCenterY() - (fm.ascent + fm.descent) / 2f, p);
            }
            public void setAlpha(int a) {}
            public void setColorFilter(ColorFilter cf) {}
            // Reported as translucent because the rounded corners leave transparent pixels.
            public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        };
    }

    /** Human-readable size, e.g. "16 MB"; empty for unknown sizes. */
    static String size(long bytes) {
        // Zero or negative sizes count as unknown and give an empty string.
        if (bytes <= 0) return "";
        // Below 1 MiB (1 << 20 = 1,048,576 bytes) sizes are shown in whole KB, with at least 1.
        // For example, 500 bytes shows "1 KB".
        if (bytes < 1 << 20) return Math.max(1, bytes / 1024) + " KB";
        double mb = bytes / 1048576.0;
        // Below 10 MB one decimal is shown in US format, so 5,000,000 bytes gives "4.8 MB". From
        // 10 MB it is rounded, so 20,000,000 bytes gives "19 MB".
        return (mb < 10 ? String.format(java.util.Locale.US, "%.1f", mb)
                : String.valueOf(Math.round(mb))) + " MB";
    }

    // ----- expressive wavy progress --------------------------------------

    /** Linear wavy progress: a travelling wave segment while indeterminate
     *  (progress < 0), otherwise a wave up to the progress followed by a flat
     *  track and an end dot. */
    static final class Wave extends View {
        /**
         * act draws the wave and the end dot, and track draws the flat remainder. Both are
         * round-capped 4 dp strokes colored from the palette at construction time.
         */
        private final Paint act = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        /**
         * progress is the target fraction in 0..1, or negative for indeterminate. shown is the
         * drawn fraction, which eases towards progress frame by frame.
         */
        private float progress = -1, shown = 0f;
        /**
         * Start time for every animation here. Phase and the indeterminate cycle are derived from
         * the time elapsed since construction.
         */
        private final long t0 = android.os.SystemClock.uptimeMillis();

        Wave(Context c) {
            super(c);
            for (Paint p : new Paint[] {act, track}) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(dp(4));
                p.setStrokeCap(Paint.Cap.ROUND);
            }
            act.setColor(primary);
            track.setColor(secondaryContainer);
        }

        /**
         * Going from indeterminate to a real value restarts shown at 0, so the bar grows from the
         * left instead of jumping.
         */
        void set(float p) {
            if (p >= 0 && progress < 0) shown = 0;
            progress = p;
            invalidate();
        }

        /**
         * Draws a sine wave with a wavelength of 36 dp and an amplitude of 3 dp between x0 and x1.
         * An empty or reversed span draws nothing.
         */
        private void wave(Canvas c, float x0, float x1, float y, float phase) {
            if (x1 <= x0) return;
            final float amp = dp(3), len = dp(36);
            path.reset();
            // Samples every 4 dp, with at least 1 px, so a fractional density can never give a
            // zero step and an endless loop.
            for (float x = x0; x <= x1; x += Math.max(1, dp(4))) {
                // Taper the amplitude towards both ends.
                float f = Math.min(1f, Math.min(x - x0, x1 - x) / dp(10) + 0.3f);
                // The factor f is 0.3 at each end and reaches 1 about 7 dp in. Phase shifts the
                // wave sideways over time.
                float dy = amp * f * (float) Math.sin(2 * Math.PI * (x - phase) / len);
                if (x == x0) path.moveTo(x, y + dy); else path.lineTo(x, y + dy);
            }
            c.drawPath(path, act);
        }

        @Override protected void onDraw(Canvas c) {
            float w = getWidth(), cy = getHeight() / 2f, inset = dp(2), gap = dp(6);
            // Elapsed seconds since construction. The phase advances 1.1 wavelengths per second
            // because the wavelength is also dp(36).
            float seconds = (android.os.SystemClock.uptimeMillis() - t0) / 1000f;
            float phase = seconds * dp(36) * 1.1f; // the wave crawls
            if (progress < 0) {
                float usable = w - inset * 2;
                // The cycle lasts 1.8 s and head runs from 0 to 1.25. The end reaches the right
                // edge when head is 1, at 1.44 s, and the start trails 0.25 behind, reaching the
                // edge just as the cycle wraps.
                float head = (seconds % 1.8f) / 1.8f;
                head *= 1.25f;
                float end = inset + usable * EMPH.getInterpolation(Math.min(1f, head));
                float start = inset + usable * STD.getInterpolation(Math.max(0, head - 0.25f));
                // Flat track pieces are drawn only where they fit, with a 6 dp gap on each side of
                // the wave.
                if (start > inset + gap) c.drawLine(inset, cy, start - gap, cy, track);
                wave(c, start, end, cy, phase);
                if (end + gap < w - inset) c.drawLine(end + gap, cy, w - inset, cy, track);
            } else {
                // For example, going from 0 towards 1, shown becomes 0.18, then 0.33, then 0.45,
                // closing 18% of the remaining gap on each frame.
                shown += (progress - shown) * 0.18f; // settle smoothly, no jumps
                float end = inset + (w - inset * 2) * shown;
                wave(c, inset, end, cy, phase);
                if (end + gap < w - inset) c.drawLine(end + gap, cy, w - inset, cy, track);
                // The end dot reuses act with FILL style, and the style is set back to STROKE
                // because wave() draws with the same paint.
                act.setStyle(Paint.Style.FILL);
                c.drawCircle(w - inset, cy, dp(2), act);
                act.setStyle(Paint.Style.STROKE);
            }
            // Keeps redrawing every frame while the view is shown. Once it is hidden, the loop
            // stops until something invalidates the view again, such as set().
            if (isShown()) postInvalidateOnAnimation();
        }
    }

    /** Animated morphing corners: fully round at rest, a smaller corner
     *  radius while pressed. */
    static final class PillButton extends TextView {
        /**
         * Shared by the ripple as its content layer, so color, stroke and corner changes show
         * through the ripple.
         */
        final GradientDrawable bg = new GradientDrawable();
        /**
         * -1 means no radius has been applied yet; setPressed() then starts from half the height.
         */
        private float r = -1;
        private ValueAnimator anim;

        PillButton(Context c) {
            super(c);
            setGravity(Gravity.CENTER);
            setTypeface(sans(600));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            setIncludeFontPadding(false);
            setPadding(dp(20), 0, dp(20), 0);
            setSingleLine(true);
            // The ripple is tinted with onSurface at 14% and has no separate mask.
            setBackground(new RippleDrawable(
                    ColorStateList.valueOf(alpha(onSurface, 0.14f)), bg, null));
            setClickable(true);
            setFocusable(true);
        }

        void filled() { style(primary, onPrimary, 0); }
        void tonal() { style(secondaryContainer, onSecondaryContainer, 0); }
        /**
         * A fill of 0 is transparent, leaving only the 1 dp outlineVariant stroke.
         */
        void outlined() { style(0, primary, outlineVariant); }

        void style(int fill, int txt, int stroke) {
            bg.setColor(fill);
            // A stroke color of 0 means no border: the width becomes 0.
            bg.setStroke(stroke == 0 ? 0 : dp(1), stroke);
            setTextColor(txt);
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            super.onSizeChanged(w, h, ow, oh);
            // The radius follows the new height only when the button is not pressed, so a resize
            // during a press does not cancel the smaller pressed corner.
            if (!isPressed()) setR(h / 2f);
        }

        private void setR(float v) { r = v; bg.setCornerRadius(v); }

        @Override public void setPressed(boolean pressed) {
            boolean was = isPressed();
            super.setPressed(pressed);
            // Repeated calls with the same state, and calls before layout when the height is 0, do
            // nothing.
            if (was == pressed || getHeight() == 0) return;
            if (anim != null) anim.cancel();
            // Starts from the current radius so a press interrupted mid-animation does not jump.
            // It goes to 10 dp when pressed and back to fully round on release, e.g. 24 px for a
            // 48 px high button.
            anim = ValueAnimator.ofFloat(r < 0 ? getHeight() / 2f : r,
                    pressed ? dp(10) : getHeight() / 2f);
            anim.setDuration(pressed ? 140 : 380);
            anim.setInterpolator(pressed ? STD : EMPH);
            anim.addUpdateListener(a -> setR((Float) a.getAnimatedValue()));
            anim.start();
            // Slight scale-down while pressed, springing back on release.
            animate().scaleX(pressed ? 0.95f : 1f).scaleY(pressed ? 0.95f : 1f)
                    .setDuration(pressed ? 140 : 420)
                    .setInterpolator(pressed ? STD : SPRING).start();
        }

        @Override public void setEnabled(boolean e) {
            super.setEnabled(e);
            // A disabled button is shown at half opacity; the rest of its styling is unchanged.
            setAlpha(e ? 1f : 0.5f);
        }
    }
}
