/*
 * State with no behaviour of its own: it passes its tag to BaseState and inherits every handler
 * from it.
 */
package com.soltador.common.service.state;

public class UninitializedState extends BaseState
{
    private static final String TAG = UninitializedState.class.getSimpleName();
    
    public UninitializedState( ISensorServiceStateMachine stateMachine )
    {
        super( stateMachine, TAG );
    }
}
