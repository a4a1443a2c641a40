/*
 * Plays the slides stored in the assets as a full-screen, black-backed image that advances on each
 * tap. assetImages collects the image paths in name order, and showSlide either draws
 * images[index] or ends the activity with RESULT_OK once index passes the last one. The click
 * listener only increments index and redraws.
 */
package com.altero.pugpig.products.slideshow;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.util.PPLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The first-run help: the images of the assets folder AssetFolder, in name order, one per screen;
 * a tap shows the next, and after the last the activity finishes with RESULT_OK.
 */
public class SlideshowActivity extends Activity
{
    public static final String AssetFolder = "slideshow";

    private String[] images;
    private int index = 0;
    private ImageView imageView;

    /** The asset paths of the slide images; none when the folder is missing or empty. */
    public static String[] assetImages()
    {
        ArrayList<String> images = new ArrayList<>();
        try {
            // The asset names are sorted, so slides can be ordered by file name, for example
            // 01.png before 02.png.
            String[] names = Application.context().getAssets().list(AssetFolder);
            Arrays.sort(names);
            for (String name : names) {
                // The whole lowercased name must end in png, jpg, jpeg, gif or webp; "Intro.JPG"
                // is kept and "notes.txt" is skipped.
                if (name.toLowerCase().matches(".*\\.(png|jpe?g|gif|webp)")) {
                    images.add(AssetFolder + "/" + name);
                }
            }
        } catch (IOException | NullPointerException e) {
            // On an error the slides found so far are still returned, and the log is the only sign
            // of it.
            PPLog.Log("SlideshowActivity: no slides: %s", e);
        }
        return images.toArray(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // With no slides, the first showSlide call finishes the activity at once with RESULT_OK.
        images = assetImages();
        imageView = new ImageView(this);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Index moves on before drawing; one tap on the last slide makes index equal
                // images.length, which ends the show.
                index++;
                showSlide();
            }
        });
        setContentView(imageView);
        showSlide();
    }

    private void showSlide()
    {
        // Reaching the end counts as success, whether or not any slide could be read.
        if (index >= images.length) {
            setResult(RESULT_OK);
            finish();
            return;
        }
        try (InputStream in = getAssets().open(images[index])) {
            imageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException e) {
            PPLog.Log("SlideshowActivity: %s not read", images[index]);
        }
    }
}
