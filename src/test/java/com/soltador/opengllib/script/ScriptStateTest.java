/*
 * Checks that ShowSpatial makes a hidden Geometry visible already in its constructor and ends
 * after one update of its full duration. It also checks that after reset and start, half the
 * duration leaves the fade unfinished.
 */
package com.soltador.opengllib.script;

import android.app.Application;

import com.soltador.opengllib.shader.AdvancedMaterial;
import com.soltador.opengllib.spatial.Geometry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The 3D view's scripted fades: an arrow hidden is shown again, and a fade reset plays again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ScriptStateTest {

    @Test
    public void aHiddenArrowIsShownAgainByAFadeThatPlaysAgainOnceReset() {
        Geometry arrow = new Geometry();
        arrow.setName("_0-0064_PilVert_9");
        arrow.setMaterial(new AdvancedMaterial());
        CommonTransforms.hideSpatial(arrow);
        assertFalse(arrow.isVisible());

        ScriptState fade = new ShowSpatial(arrow, 1f);
        assertTrue(arrow.isVisible());
        fade.start();
        // One update of 1 s, the duration given to the constructor, ends the fade.
        fade.update(1f);
        assertTrue(fade.isEnded());

        // Reset and start again rearm the ended fade, so half the duration leaves it running.
        fade.reset();
        fade.start();
        fade.update(fade.getDuration() / 2);
        assertFalse(fade.isEnded());
    }
}
