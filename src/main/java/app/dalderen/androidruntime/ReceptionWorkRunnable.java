/*
 * Posts one of three reception work steps on a bound work object: close, cancel or request work.
 */
package app.dalderen.androidruntime;

/** Runnable for reception work tasks, dispatched by kind. */
public final class ReceptionWorkRunnable implements Runnable {
    public final AndroidReceptionWork work;
    public final int kind;
    public ReceptionWorkRunnable(AndroidReceptionWork work, int kind) {
        this.work = work;
        this.kind = kind;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: AndroidReceptionWork.closeOnMain(work); break;
            case 1: AndroidReceptionWork.cancelOnMain(work); break;
            // Any kind other than 0 or 1 requests work.
            default: AndroidReceptionWork.requestWork(work);
        }
    }
}
