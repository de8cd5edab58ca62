package com.soltador.opengllib.script;

/**
 * Is told when a {@link ScriptState} starts and ends.
 */
public interface ScriptListener {

    void onScriptStarted(ScriptState script);

    void onScriptEnded(ScriptState script);
}
