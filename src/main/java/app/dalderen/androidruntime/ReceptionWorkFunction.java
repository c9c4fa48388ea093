/*
 * Exposes three reception work steps as a Function1 bound to one work object; the argument is a
 * String for kind 0 and an Integer for the two finish kinds.
 */
package app.dalderen.androidruntime;

import kotlin.jvm.functions.Function1;

/** Function1 adapter for reception work callbacks, dispatched by kind. */
public final class ReceptionWorkFunction implements Function1 {
    public final AndroidReceptionWork work;
    public final int kind;
    public ReceptionWorkFunction(AndroidReceptionWork work, int kind) {
        this.work = work;
        this.kind = kind;
    }
    @Override public final Object invoke(Object value) {
        switch (kind) {
            case 0: return AndroidReceptionWork.startHeadlessTask(work, (String) value);
            case 1: return AndroidReceptionWork.finishAndCancel(work, (Integer) value);
            // Any kind other than 0 or 1 finishes quietly.
            default: return AndroidReceptionWork.finishQuietly(work, (Integer) value);
        }
    }
}
