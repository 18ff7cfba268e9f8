/*
 * Loads drawable resources as bitmaps and builds looping frame animations from numbered drawables.
 * loadAnimationByName picks one of three animations. Each animation loads its frames by name
 * through loadDrawableByName, which resolves the id and decodes it via loadDrawable and
 * loadBitmapDrawable.
 */
package com.huawei.pv.inverterapp.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Provide public methods to load picture resources.
 * 
 * 
 */
public class DrawableLoader
{
    public static Drawable loadBitmapDrawable(final Context context, final int resourceId)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPurgeable = true;
        options.inInputShareable = true;

        // The resource is read as a raw stream and decoded directly, with ARGB_8888 requested.
        InputStream is = context.getResources().openRawResource(resourceId);
        Bitmap bitmap;
        try
        {
            // decodeStream returns null for data it cannot decode, and that null is then wrapped
            // in the BitmapDrawable.
            bitmap = BitmapFactory.decodeStream(is, null, options);
        }
        finally
        {
            // The stream is closed in finally even if decoding throws; a failing close is ignored,
            // since the bitmap is already decoded.
            try
            {
                is.close();
            }
            catch (IOException e)
            {
                // Nothing more to do once decoding has finished.
            }
        }
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    public static Drawable loadDrawable(final Context context, final int resourceId)
    {
        return loadBitmapDrawable(context, resourceId);
    }

    /**
     * 
     * getting picture resources by name
     * 
     * @param context
     *            context
     * @param drawableName
     *            drawableName
     * @return Drawable to display, or null if no such drawable exists
     */
    public static Drawable loadDrawableByName(final Context context, final String drawableName)
    {
        int id =
                context.getResources().getIdentifier(drawableName, "drawable",
                        context.getPackageName());
        // getIdentifier returns 0 when no drawable has that name, and this case returns null
        // instead of loading.
        if (id == 0)
        {
            return null;
        }
        return loadDrawable(context, id);
    }

    public static AnimationDrawable loadAnimationByName(final Context context,
            final String resouceName)
    {
        // The name must be non-null because equals is called on it; any name other than the three
        // listed returns null.
        if (resouceName.equals("passage"))
        {
            return loadPassageAnimation(context);
        }
        else if (resouceName.equals("loading"))
        {
            return loadLoadingAnimation(context);
        }
        else if (resouceName.equals("loadingoem"))
        {
            return loadLoadingOemAnimation(context);
        }
        return null;
    }

    /**
     * loadLoadingAnimation_oem
     * @param context context
     * @return AnimationDrawable
     */
    private static AnimationDrawable loadLoadingOemAnimation(final Context context)
    {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        // Loads 23 frames, loadingoem_1 to loadingoem_23, at 30 ms each, so one cycle takes 690
        // ms.
        for (int i = 1; i < 24; i++)
        {
            animationDrawable.addFrame(loadDrawableByName(context, "loadingoem_" + i),
                    30);
        }
        // Not one-shot, so the animation loops until stopped.
        animationDrawable.setOneShot(false);
        return animationDrawable;
    }

    /**
     * initPassageAnimation
     * 
     * @param context
     *            context
     * @return AnimationDrawable
     */
    public static AnimationDrawable loadPassageAnimation(final Context context)
    {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        // Loads three frames, passage1 to passage3, at 500 ms each, so one cycle takes 1.5 s.
        for (int i = 1; i < 4; i++)
        {
            animationDrawable.addFrame(loadDrawableByName(context, "passage" + i),
                    500);
        }
        animationDrawable.setOneShot(false);
        return animationDrawable;
    }

    /**
     * Builds the looping loading animation.
     * 
     * @param context
     * @return AnimationDrawable
     */
    public static AnimationDrawable loadLoadingAnimation(final Context context)
    {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        // Loads 24 frames, loading_1 to loading_24, at 30 ms each, so one cycle takes 720 ms.
        for (int i = 1; i < 25; i++)
        {
            animationDrawable.addFrame(loadDrawableByName(context, "loading_" + i),
                    30);
        }
        animationDrawable.setOneShot(false);
        return animationDrawable;
    }

}
