package com.mivorio.dev137436.app222557;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class Custompage462207Test {
    @Test
    public void opensContentPage() {
        ActivityController<Custompage462207> c = Robolectric.buildActivity(Custompage462207.class).setup();
        WebView web = c.get().findViewById(R.id.webView1);
        assertEquals("file:///android_asset/Custompage462207/index.html", shadowOf(web).getLastLoadedUrl());
        assertEquals("Web Page", c.get().getSupportActionBar().getTitle().toString());
    }
}
