/*
 * A Robolectric run that opens the package's MAIN/LAUNCHER activities and, for each one, steps
 * ServiceHost until the first RecyclerView shows items. It then lays the window out at its current
 * size, prints the visible texts of each attached row and draws the decor view into a PNG under
 * target. find and collectTexts walk the view tree depth-first.
 */
package com.bririvia.zouhairbahaoui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import trackhost.TrackHost;

/**
 * The README's start command: starts the stand-in track host, then launches a screen (-Dscreen=
 * its class name; every launcher entry when none is given) under Robolectric as a user does, lets
 * its playlist load, prints the rows it shows and writes a PNG of it to target/<screen>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        TrackHost.start();
        ServiceHost host = new ServiceHost();
        host.bindable(AudioCacheService.class);
        // Empty by default, which lets every entry through the name check below.
        String wanted = System.getProperty("screen", "");
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        for (android.content.pm.ResolveInfo entry : packageManager.queryIntentActivities(launcher, 0)) {
            ActivityInfo info = entry.activityInfo;
            // The name after the last dot, e.g. "com.x.Player" gives "Player", is what -Dscreen is
            // compared with.
            String simpleName = info.name.substring(info.name.lastIndexOf('.') + 1);
            if (!wanted.isEmpty() && !wanted.equals(simpleName)) continue;
            Intent intent = new Intent(launcher).setClassName(info.packageName, info.name);
            // setup() drives the activity through create, start, resume and becoming visible, as a
            // user's launch would.
            Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            RecyclerView grid = find(activity.getWindow().getDecorView(), RecyclerView.class);
            host.runUntil(() -> (grid.getAdapter() != null) && (grid.getAdapter().getItemCount() > 0), 20000);
            host.step();
            View root = activity.getWindow().getDecorView();
            // Measuring with EXACTLY specs at the present size and laying out makes the
            // RecyclerView create and place its rows before they are read and drawn.
            root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getWidth(), root.getHeight());
            System.out.println("== " + activity.getTitle() + " (" + simpleName + ")");
            // Only attached children are walked, so this prints the rows that fit on the screen,
            // not every adapter item.
            for (int i = 0; i < grid.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectTexts(grid.getChildAt(i), texts);
                System.out.println("  " + String.join(" | ", texts));
            }
            // NATIVE graphics mode makes draw put real pixels into this bitmap.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target", simpleName + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + png.getPath());
        }
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The view itself is checked first, then its children in order, so the first match in
        // depth-first order wins; null means there is none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void collectTexts(View view, List<String> texts) {
        // A hidden or gone view drops its whole subtree, so texts of collapsed parts of a row are
        // not printed.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing, so a row with the title "A" and an empty subtitle prints
        // just "A".
        if ((view instanceof TextView) && (((TextView) view).getText().length() > 0)) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
