/*
 * Runs one of several session jobs chosen by taskId against a shared session (ClickActionListener)
 * and one controller. Job 0 handles a pending controller removal on the session itself. Every
 * other id builds a wrapped callback and hands it, with a command code, to the session's
 * MediaSessionStub through forward. The fields are final and set once in the constructor, so the
 * same instance always repeats the same job.
 */
package app.dispatch2;

import commands.CommandTask;

public final class DispatchTask2 implements Runnable {
    /**
     * Selects the branch in run: 0 through 8 have their own cases, and any other value, negatives
     * included, takes the default branch.
     */
    public final int taskId;
    public final ClickActionListener session;
    public final ControllerInfo controller;

    public DispatchTask2(ClickActionListener session, ControllerInfo controllerInfo, int taskId) {
        this.taskId = taskId;
        this.session = session;
        this.controller = controllerInfo;
    }

    @Override
    public final void run() {
        switch (this.taskId) {
            case 0: {
                ClickActionListener session = this.session;
                // A released session gets no further handling, not even the callback check below.
                if (session.isReleased()) {
                    return;
                }
                // When a removal is pending, the primary controller ends the job here. For any
                // other controller the flag is cleared only if removeController reports success,
                // so a failed removal stays pending for a later run.
                if (session.pendingRemoval) {
                    ControllerInfo controller = this.controller;
                    if (ClickActionListener.isPrimary(controller)) return;
                    if (session.removeController(controller)) {
                        session.pendingRemoval = false;
                    }
                }
                // getClass is called only for its null check: it throws NullPointerException if
                // the session has no callback.
                session.callback.getClass();
                return;
            }
            case 1: {
                // Cases 1 to 4, 7, 8 and the default differ only in the CommandTask code and the
                // command number passed to forward. For example, id 1 wraps task 17 and sends
                // command 12, while ids 4 and 7 both wrap 9 and send 1.
                MediaSessionStub mediaSessionStub = this.session.stub;
                MultiCallback multiCallback = MediaSessionStub.wrap(new CommandTask(17));
                mediaSessionStub.forward(this.controller, Integer.MIN_VALUE, 12, multiCallback);
                return;
            }
            case 2: {
                MediaSessionStub mediaSessionStub2 = this.session.stub;
                MultiCallback multiCallback = MediaSessionStub.wrap(new CommandTask(12));
                mediaSessionStub2.forward(this.controller, Integer.MIN_VALUE, 11, multiCallback);
                return;
            }
            case 3: {
                MediaSessionStub mediaSessionStub3 = this.session.stub;
                MultiCallback multiCallback = MediaSessionStub.wrap(new CommandTask(24));
                mediaSessionStub3.forward(this.controller, Integer.MIN_VALUE, 3, multiCallback);
                return;
            }
            case 4: {
                MediaSessionStub mediaSessionStub4 = this.session.stub;
                MultiCallback multiCallback = MediaSessionStub.wrap(new CommandTask(9));
                mediaSessionStub4.forward(this.controller, Integer.MIN_VALUE, 1, multiCallback);
                return;
            }
            case 5: {
                MediaSessionStub mediaSessionStub5 = this.session.stub;
                // Null-checks the stub before the SwitchingCallback captures it; case 6 builds the
                // same request.
                mediaSessionStub5.getClass();
                ControllerInfo controllerInfo = this.controller;
                MultiCallback multiCallback = MediaSessionStub.wrap(new SwitchingCallback(3, mediaSessionStub5, controllerInfo));
                mediaSessionStub5.forward(controllerInfo, Integer.MIN_VALUE, 1, multiCallback);
                return;
            }
            case 6: {
                MediaSessionStub mediaSessionStub6 = this.session.stub;
                mediaSessionStub6.getClass();
                ControllerInfo controllerInfo = this.controller;
                MultiCallback multiCallback = MediaSessionStub.wrap(new SwitchingCallback(3, mediaSessionStub6, controllerInfo));
                mediaSessionStub6.forward(controllerInfo, Integer.MIN_VALUE, 1, multiCallback);
                return;
            }
            case 7: {
                MediaSessionStub mediaSessionStub7 = this.session.stub;
                MultiCallback multiCallback = MediaSessionStub.wrap(new CommandTask(9));
                mediaSessionStub7.forward(this.controller, Integer.MIN_VALUE, 1, multiCallback);
                return;
            }
            case 8: {
                MediaSessionStub mediaSessionStub5 = this.session.stub;
                MultiCallback multiCallback = MediaSessionStub.wrap(new CommandTask(18));
                mediaSessionStub5.forward(this.controller, Integer.MIN_VALUE, 9, multiCallback);
                return;
            }

            default:
                // Reached for id 9 and for every id outside 0 to 8: wraps task 14 and sends
                // command 7.
                MediaSessionStub stub = this.session.stub;
                MultiCallback multiCallback = MediaSessionStub.wrap(new CommandTask(14));
                stub.forward(this.controller, Integer.MIN_VALUE, 7, multiCallback);
                return;
        }
    }
}
