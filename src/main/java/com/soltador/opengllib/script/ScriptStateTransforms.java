package com.soltador.opengllib.script;

import java.util.ArrayList;
import java.util.List;

/**
 * Because it is more convenient to use a constructor thats varargs for
 * transforms.
 * <p>
 * To use, simply create a new instance of this function and pass in however
 * many Transforms you want as passed parameters.
 *
 */
public class ScriptStateTransforms extends ScriptState {
    /**
     * Accepts ScriptedTransform objects, arrays of them, and ArrayLists, skipping nulls at both
     * levels. Each transform is keyed by its own spatial, so a later transform for the same
     * spatial replaces an earlier one.
     */
    public ScriptStateTransforms(Object... transforms) {
        super();
        for (int i = 0; i < transforms.length; i++) {
            // skip null elements
            if (transforms[i] == null)
                continue;

            if (transforms[i] instanceof ScriptedTransform) {
                ScriptedTransform t = (ScriptedTransform) transforms[i];
                addTransform(t.getSpatial(), t);
            }

            else if (transforms[i] instanceof ScriptedTransform[]) {
                ScriptedTransform[] tList = (ScriptedTransform[]) transforms[i];
                for (int j = 0; j < tList.length; j++) {
                    // skip null elements
                    if (tList[j] == null)
                        continue;

                    ScriptedTransform t = tList[j];
                    addTransform(t.getSpatial(), t);
                }
            }

            else if (transforms[i] instanceof ArrayList) {
                // This matches ArrayList only, so other List types reach the exception below.
                // Elements that are not ScriptedTransform are skipped silently rather than
                // rejected.
                List<?> tArrList = (ArrayList<?>) transforms[i];
                for (int j = 0; j < tArrList.size(); j++) {
                    // skip null elements
                    if (tArrList.get(j) == null)
                        continue;

                    if (tArrList.get(j) instanceof ScriptedTransform) {
                        ScriptedTransform t = (ScriptedTransform) tArrList.get(j);
                        addTransform(t.getSpatial(), t);
                    }
                }
            }

            else {
                throw new RuntimeException("You tried to queue "
                        + transforms[i].getClass().getSimpleName()
                        + " but you can only queue "
                        + ScriptedTransform.class.getSimpleName()
                        + " or an array thereof.");
            }
        }
    }
}
