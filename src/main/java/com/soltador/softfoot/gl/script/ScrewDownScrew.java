/*
 * Runs a one-second scripted move that lowers the target 0.005 units along its local z axis while
 * spinning it about z. The transform's start and end rotations are equal, so it only shifts
 * position. The spin comes from update, which turns the stored spatial by elapsed times -6 on each
 * call until the current time reaches the duration.
 */
package com.soltador.softfoot.gl.script;

import com.soltador.opengllib.script.ScriptState;
import com.soltador.opengllib.script.ScriptedTransform;
import com.soltador.opengllib.spatial.Spatial;

public class ScrewDownScrew extends ScriptState {

    private Spatial spatial;

    public ScrewDownScrew(Spatial target) {
        this.spatial = target;

        float[] angle = new float[3];
        target.getLocalRotation().toAngles(angle);

        ScriptedTransform transform = new ScriptedTransform();
        transform.setSpatial(target);
        transform.setStartTranslation(target.getLocalTranslation().clone());
        transform.setStartRotation(target.getLocalRotation());
        transform.setEndTranslation(target.getLocalTranslation().clone().add(0, 0, -0.005f));
        transform.setEndRotation(target.getLocalRotation());
        addTransform(target, transform);

        setDuration(1.0f);
    }

    @Override
    public void update(float elapsed) {
        super.update(elapsed);

        if(getCurrentTime() < getDuration()) {
            this.spatial.rotate(0, 0, elapsed * -6.0f);
        }
    }
}
