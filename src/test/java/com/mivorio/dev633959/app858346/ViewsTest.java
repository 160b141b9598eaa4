/*
 * Checks under Robolectric how AspectRatioImageView, built from XML attributes, sizes itself for
 * each fit flag, ratio, ancestor and drawable, and that Glide starts from GlideConfiguration's
 * options. Every sizing case goes through measure, which builds a fresh view per call, so the
 * cases share no view state.
 */
package com.mivorio.dev633959.app858346;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds the view from its XML attributes with 10 px padding, measures it with the given
     * modes at 320x320 (a 300x300 bound inside the padding) and returns "width x height".
     */
    private String measure(String fitMode, String widthRatio, FrameLayout parent, Drawable drawable, int mode)
    {
        AspectRatioImageView view = new AspectRatioImageView(app, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, fitMode)
                .addAttribute(R.attr.ratioView, "@android:id/content")
                .addAttribute(R.attr.widthRatio, widthRatio)
                .build());
        // 10 px on each side adds 20 to both measured sizes, as every expected string shows.
        view.setPadding(10, 10, 10, 10);
        view.setImageDrawable(drawable);
        if (parent != null)
        {
            parent.addView(view);
        }
        view.measure(MeasureSpec.makeMeasureSpec(320, mode), MeasureSpec.makeMeasureSpec(320, mode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    private static Drawable picture()
    {
        GradientDrawable picture = new GradientDrawable();
        // Intrinsic size 200x100 gives a 2:1 aspect, which every traced size below keeps inside
        // the padding.
        picture.setSize(200, 100);
        return picture;
    }

    @Test
    public void imageViewSizesItselfFromItsDrawableAndAncestor()
    {
        int exactly = MeasureSpec.EXACTLY;
        int atMost = MeasureSpec.AT_MOST;
        // Both flags fit 200x100 into 300x300: 300x150, plus padding.
        assertEquals("320x170", measure("width|height", "1", null, picture(), atMost));
        // One flag: the other side follows the matched one; the matched spec passes through.
        assertEquals("320x170", measure("width", "1", null, picture(), exactly));
        // The height is matched: 320 less 20 padding leaves 300, the 2:1 drawable makes the inside
        // 600 wide, and 620 in all goes past the 320 width spec.
        assertEquals("620x320", measure("height", "1", null, picture(), exactly));

        // The ancestor named by ratioView, 400 px wide, bounds the width at half of it: 200 less padding.
        FrameLayout content = new FrameLayout(app);
        content.setId(android.R.id.content);
        // content is never laid out, so its 400 px can only come from these layout params.
        content.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
        // Half of 400 is 200 wide and 180 inside the padding, so the 2:1 drawable gives 90 inside
        // and 110 tall.
        assertEquals("200x110", measure("width|height", "0.5", content, picture(), atMost));
        // No ancestor with that id: only the spec bounds it.
        assertEquals("320x170", measure("width|height", "0.5", new FrameLayout(app), picture(), atMost));
        // In a window, the search ends at the window's root.
        FrameLayout root = new FrameLayout(app);
        // Added through the window manager, root has no View parent, so the activity's content
        // view is not among its ancestors.
        Robolectric.buildActivity(Activity.class).setup().get().getWindowManager().addView(root, new WindowManager.LayoutParams());
        assertEquals("320x170", measure("width|height", "0.5", root, picture(), atMost));

        // Without a drawable, or with one of no intrinsic size, the view measures as an ImageView
        // (which counts a sizeless drawable as 1x1).
        assertEquals("20x20", measure("width|height", "1", null, null, atMost));
        // ColorDrawable reports no intrinsic size, so 1x1 plus 20 padding gives 21.
        assertEquals("21x21", measure("width|height", "1", null, new ColorDrawable(), atMost));
        assertEquals("21x21", measure("width", "1", null, new ColorDrawable(), atMost));
    }

    @Test
    public void glideStartsWithGlideConfigurationsDecodeFormat() throws Exception
    {
        // ManifestParser reads GlideModule entries from the app manifest's meta-data, and the test
        // allows exactly one.
        List<GlideModule> modules = new ManifestParser(app).parse();
        assertEquals(1, modules.size());
        assertTrue(modules.get(0) instanceof GlideConfiguration);

        // Glide 3.7 defaults to PREFER_RGB_565; its decode format has no public getter.
        Glide glide = Glide.get(app);
        // Reflection reaches the private getDecodeFormat, and setAccessible lifts the access
        // check.
        Method decodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        decodeFormat.setAccessible(true);
        // Passes only if a module, here the single GlideConfiguration, changed the default to
        // PREFER_ARGB_8888 while Glide.get built the singleton.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.invoke(glide));
    }
}
