/*
 * Stand-in for SDL3's Java activity, org.libsdl.app.SDLActivity, which no registry here serves. It
 * holds only the members AoEActivity uses: like SDL, onCreate loads each of getLibraries(), makes
 * mLayout a RelativeLayout holding the game surface (here a plain dark view) and sets it as the
 * content view, and once the activity is resumed main() runs once on its own thread, SDLThread.
 * The default main() hands getArguments() to the game stand-in, empiresx.NativeGame.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import empiresx.NativeGame;

public class SDLActivity extends Activity {
    /**
     * SDL's root layout; the game surface is its first child.
     */
    protected ViewGroup mLayout;
    private Thread mSDLThread;

    protected String[] getLibraries() {
        return new String[]{"SDL3", "main"};
    }

    protected String[] getArguments() {
        return new String[0];
    }

    protected void main() {
        NativeGame.main(getArguments());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        for (String library : getLibraries()) {
            NativeGame.loadLibrary(library);
        }
        View surface = new View(this);
        surface.setBackgroundColor(0xFF1E2B1A);
        RelativeLayout layout = new RelativeLayout(this);
        layout.addView(surface, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mLayout = layout;
        setContentView(mLayout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mSDLThread == null) {
            mSDLThread = new Thread(this::main, "SDLThread");
            mSDLThread.start();
        }
    }
}
